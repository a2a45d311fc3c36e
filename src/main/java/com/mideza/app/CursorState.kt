package com.mideza.app

/** 백엔드 → 앱으로 들어오는 커서 상태. */
data class CursorState(
    val found: Boolean,
    val x: Float,
    val y: Float,
    val ear: Float,
    val blink: Boolean,
    val touch: Boolean,
    val calibrated: Boolean
)
