package com.mideza.app

/** 화면 간에 공유하는 상태 버스. */
object MideZaBus {
    /**
     * Volatile so values set on one thread are seen elsewhere.
     */
    @Volatile var socket: AppSocket? = null
    @Volatile var latest: CursorState? = null
}
