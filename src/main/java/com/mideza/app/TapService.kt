/*
 * Accessibility service that turns a blink touch into a tap at the cursor. It stores itself in the
 * static instance from onServiceConnected until onUnbind, and that is how TrackingService and
 * MainActivity find it.
 */
package com.mideza.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent

/** 눈 깜빡임 "터치"를 커서 위치의 탭 제스처로 바꾸는 접근성 서비스. */
class TapService : AccessibilityService() {

    override fun onServiceConnected() { instance = this }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /** MideZaBus.latest 위치를 짧게 탭한다. */
    fun tap() {
        val s = MideZaBus.latest ?: return
        val dm = resources.displayMetrics
        // Cursor state is a 0..1 fraction of the screen, so x = 0.5 on a 1080-pixel-wide display
        // taps at 540.
        val p = Path().apply { moveTo(s.x * dm.widthPixels, s.y * dm.heightPixels) }
        val g = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(p, 0, 50)).build()
        dispatchGesture(g, null, null)
    }

    companion object {
        @Volatile var instance: TapService? = null
    }
}
