/*
 * Shows nine dots one at a time on a black full-screen view. For each dot it sends the dot's
 * normalized position to the backend, on the assumption that the user is looking at it. It resets
 * calibration first, waits 800 ms, then shows each point for 900 ms before sending it, with a 250
 * ms gap after. After the ninth point it sends calib_fit and closes only when the fit ack arrives.
 * With no socket on the bus it shows a toast and finishes at once.
 */
package com.mideza.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * 9점 캘리브레이션 풀스크린 포인트 표시.
 * 각 점을 표시한 뒤 백엔드에 (정규화x,y) 한 쌍을 전송한다.
 * 9점 모두 전송 후 calib_fit 신호로 백엔드에 피팅을 요청한다.
 */
class CalibrationActivity : AppCompatActivity() {

    private lateinit var view: DotView
    /**
     * Points sit at 10%, 50% and 90% of the width and height, in rows from the top-left. An index
     * of -1 means no dot has been shown yet.
     */
    private val grid = listOf(
        0.1f to 0.1f, 0.5f to 0.1f, 0.9f to 0.1f,
        0.1f to 0.5f, 0.5f to 0.5f, 0.9f to 0.5f,
        0.1f to 0.9f, 0.5f to 0.9f, 0.9f to 0.9f
    )
    private var index = -1
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        view = DotView(this)
        setContentView(view)

        val s = MideZaBus.socket ?: run {
            Toast.makeText(this, "먼저 '추적 시작'을 눌러 주세요", Toast.LENGTH_LONG).show()
            finish(); return
        }

        s.sendCalibReset()
        // The ack arrives on the socket thread, so it is posted to the main thread. Acks for reset
        // or point are ignored. The fit ack shows the sample count when calibrated, or a
        // not-enough-samples message otherwise.
        s.onCalibAck = { action, samples, calibrated ->
            main.post {
                if (action == "calib_fit") {
                    Toast.makeText(
                        this,
                        if (calibrated) "캘리브레이션 완료 ($samples 점)" else "샘플 부족",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            }
        }
        main.postDelayed({ next() }, 800)
    }

    override fun onDestroy() {
        // Clearing the handler cancels any pending next() or point send, so nothing is sent after
        // the screen is gone.
        main.removeCallbacksAndMessages(null)
        MideZaBus.socket?.onCalibAck = null
        super.onDestroy()
    }

    /**
     * Each point takes 900 + 250 = 1150 ms. With the 800 ms start delay, calib_fit goes out about
     * 11.15 s after onCreate.
     */
    private fun next() {
        index++
        if (index >= grid.size) {
            MideZaBus.socket?.sendCalibFit()
            return
        }
        val (nx, ny) = grid[index]
        view.show(nx, ny)
        // 0.9초 후 점을 전송하고 다음 점으로 진행 (사용자가 점을 응시한다고 가정)
        main.postDelayed({
            MideZaBus.socket?.sendCalibPoint(nx, ny)
            main.postDelayed({ next() }, 250)
        }, 900)
    }

    private class DotView(ctx: Context) : View(ctx) {
        private var visible = false
        private var nx = 0.5f
        private var ny = 0.5f
        private val bg = Paint().apply { color = Color.BLACK }
        private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 220, 255) }
        private val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

        fun show(x: Float, y: Float) { nx = x; ny = y; visible = true; invalidate() }

        override fun onDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bg)
            if (!visible) return
            // A normalized value becomes a pixel position. For example, 0.9 on a 1080 px wide view
            // gives 972.
            val cx = nx * width
            val cy = ny * height
            canvas.drawCircle(cx, cy, 34f, dot)
            canvas.drawCircle(cx, cy, 10f, inner)
        }
    }
}
