/*
 * Draws a small ring-shaped cursor whose size comes from the screen density. The opacity of its
 * translucent fill shows its state: strongest while flashing, medium when active, faint when
 * inactive. setActive and flash change that state and ask for a redraw, and the view always
 * measures itself as a fixed square.
 */
package com.mideza.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.View

/** 화면 위에 떠 다니는 투명 링 커서. 비활성 상태에서는 색이 옅어진다. */
class CursorView(context: Context) : View(context) {

    private val density = resources.displayMetrics.density
    /** 링 반지름(px). */
    val radiusPx = (12 * density).toInt()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(70, 0, 200, 255); style = Paint.Style.FILL
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(230, 0, 200, 255); style = Paint.Style.STROKE
        strokeWidth = 2.2f * density
    }
    private val center = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.FILL
    }

    private val main = Handler(Looper.getMainLooper())

    private var flashing = false
    /** 잠시 번쩍이는 피드백. */
    fun flash() {
        flashing = true
        invalidate()
        // Each flash posts its own reset. A second flash within 150 ms is therefore cut short by
        // the first flash's reset.
        main.postDelayed({ flashing = false; invalidate() }, 150)
    }

    private var active: Boolean = true

    fun setActive(a: Boolean) {
        // It redraws only when the value actually changes.
        if (active != a) { active = a; invalidate() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size is the diameter plus 6 px, and the parent's measure specs are ignored. At a 36
        // px radius the view is 78 × 78.
        val s = radiusPx * 2 + 6
        setMeasuredDimension(s, s)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = radiusPx.toFloat()
        // The alpha is set again on every draw and replaces the 70 set at construction. A flash
        // wins over the active state.
        fill.alpha = when {
            flashing -> 170
            active -> 70
            else -> 25
        }
        canvas.drawCircle(cx, cy, r, fill)
        canvas.drawCircle(cx, cy, r, ring)
        canvas.drawCircle(cx, cy, 2.2f * density, center)
    }
}
