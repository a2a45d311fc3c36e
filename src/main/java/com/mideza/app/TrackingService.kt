/*
 * Foreground service that runs tracking. onCreate shows the notification and adds the cursor
 * overlay only when overlay permission is granted. It then hooks the shared socket's onCursor and
 * opens the front camera, and each preview frame goes out as a grey JPEG. On the main thread,
 * onCursor records MideZaBus.latest and moves the overlay; on touch it also flashes the overlay
 * and asks TapService to tap. onDestroy frees the camera and overlay but leaves the socket to
 * MainActivity.
 */
package com.mideza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import java.io.ByteArrayOutputStream

/**
 * 전면 카메라 프레임을 JPEG으로 백엔드에 보내고, 받은 커서 상태로 오버레이 커서를 움직인다.
 * 소켓은 MainActivity가 만들어 MideZaBus.socket에 둔다.
 */
@Suppress("DEPRECATION")
class TrackingService : Service() {

    private var camera: Camera? = null
    private var cursor: CursorView? = null
    private val main = Handler(Looper.getMainLooper())
    private val wm by lazy { getSystemService(WindowManager::class.java) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("tracking", "시선 추적", NotificationManager.IMPORTANCE_LOW))
        // Because the service is started with startForegroundService, it must call startForeground
        // promptly or Android stops it.
        startForeground(1, Notification.Builder(this, "tracking")
            .setSmallIcon(R.drawable.ic_eye).setContentTitle("시선 추적 중").build())

        if (Settings.canDrawOverlays(this)) showCursor()
        // The socket is read once, here. Posting runs onCursor on the main thread, where the
        // overlay's views must be changed.
        MideZaBus.socket?.onCursor = { s -> main.post { onCursor(s) } }
        openCamera()
    }

    private fun openCamera() {
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: return
        val cam = Camera.open(id)
        val size = cam.parameters.previewSize
        // An unattached texture gives the preview a target, which startPreview needs before frames
        // flow.
        cam.setPreviewTexture(SurfaceTexture(0))
        cam.setPreviewCallback { data, _ -> MideZaBus.socket?.sendFrame(jpeg(data, size.width, size.height)) }
        cam.startPreview()
        camera = cam
    }

    /** NV21의 앞 w×h 바이트(휘도)를 회색 비트맵으로 만들어 JPEG으로 압축한다. */
    private fun jpeg(nv21: ByteArray, w: Int, h: Int): ByteArray {
        // Only the Y plane is used: for 640×480 that is the first 307200 of 460800 bytes, and the
        // mask reads each byte as 0..255.
        val px = IntArray(w * h) { val y = nv21[it].toInt() and 0xff; Color.rgb(y, y, y) }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out)
        return out.toByteArray()
    }

    private fun showCursor() {
        // Measuring with unspecified specs makes measuredWidth and measuredHeight available before
        // layout, and onCursor uses them to centre the ring.
        val v = CursorView(this).apply { measure(0, 0) }
        val lp = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION_OVERLAY,
            LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
        wm.addView(v, lp)
        cursor = v
    }

    private fun onCursor(s: CursorState) {
        MideZaBus.latest = s
        cursor?.let { v ->
            // 링 중심이 (x × 화면 너비, y × 화면 높이)에 오도록
            val dm = resources.displayMetrics
            val lp = v.layoutParams as LayoutParams
            // For example, x = 0.25 on a 1080-pixel width with a 60-pixel view gives 270 − 30 =
            // 240.
            lp.x = (s.x * dm.widthPixels).toInt() - v.measuredWidth / 2
            lp.y = (s.y * dm.heightPixels).toInt() - v.measuredHeight / 2
            wm.updateViewLayout(v, lp)
            v.setActive(s.found)
        }
        if (s.touch) {
            cursor?.flash()
            TapService.instance?.tap()
        }
    }

    override fun onDestroy() {
        // The callback is cleared first so that no frame is delivered to a released camera.
        camera?.run { setPreviewCallback(null); stopPreview(); release() }
        camera = null
        cursor?.let { wm.removeView(it) }
        cursor = null
        super.onDestroy()
    }
}
