/*
 * Main screen that starts and stops tracking and reports what tracking needs. Whether
 * MideZaBus.socket is null is the single flag behind both the start button's action and its label.
 * Starting checks the address and the camera permission. It then creates and connects an
 * AppSocket, publishes it in MideZaBus and starts TrackingService. Stopping undoes these steps.
 * refresh() rebuilds all four status lines from live state on resume, after a permission answer
 * and on every socket state change.
 */
package com.mideza.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mideza.app.databinding.ActivityMainBinding

/** 서버 주소 입력, 권한/상태 표시, 추적 시작·중지와 캘리브레이션 진입. */
class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        // The field is prefilled with the build-time URL, and startTracking reads whatever the
        // field holds when the button is pressed.
        b.etServer.setText(BuildConfig.SERVER_WS_URL)

        b.btnStart.setOnClickListener { if (MideZaBus.socket == null) startTracking() else stopTracking() }
        b.btnCalib.setOnClickListener { startActivity(Intent(this, CalibrationActivity::class.java)) }
        b.btnCam.setOnClickListener { requestCamera() }
        b.btnOverlay.setOnClickListener {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        b.btnAccess.setOnClickListener { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refresh()
    }

    private fun hasCamera() = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun requestCamera() = requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)

    private fun startTracking() {
        val url = b.etServer.text?.toString()?.trim().orEmpty()
        if (url.isEmpty()) { b.tilServer.error = "서버 주소를 입력해 주세요"; return }
        b.tilServer.error = null
        // After asking for the permission it returns without starting, so the user must press
        // start again once it is granted.
        if (!hasCamera()) { requestCamera(); return }

        val s = AppSocket(url)
        // onState는 OkHttp 스레드에서 호출되므로 메인 스레드로 넘긴다
        s.onState = { runOnUiThread { refresh() } }
        // The socket is published before the service starts, because TrackingService.onCreate
        // hooks onCursor on this socket and its frame callback sends through it.
        MideZaBus.socket = s
        s.connect()
        startForegroundService(Intent(this, TrackingService::class.java))
        refresh()
    }

    private fun stopTracking() {
        stopService(Intent(this, TrackingService::class.java))
        MideZaBus.socket?.close()
        // Nulling the field flips the button back to start and turns later frame sends from the
        // service into no-ops.
        MideZaBus.socket = null
        refresh()
    }

    private fun refresh() {
        status(b.tvServer, "서버 연결", MideZaBus.socket?.connected == true)
        status(b.tvCam, "카메라 권한", hasCamera())
        status(b.tvOverlay, "오버레이 권한", Settings.canDrawOverlays(this))
        status(b.tvAccess, "접근성 서비스", TapService.instance != null)
        b.btnStart.text = if (MideZaBus.socket == null) "추적 시작" else "추적 중지"
    }

    private fun status(tv: TextView, label: String, ok: Boolean) {
        tv.text = "$label: ${if (ok) "OK" else "없음"}"
        tv.setTextColor(getColor(if (ok) R.color.ok else R.color.bad))
    }
}
