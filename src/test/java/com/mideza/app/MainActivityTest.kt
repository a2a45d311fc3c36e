package com.mideza.app

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.hardware.Camera
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLegacyPath
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The app from its main screen; tracking runs against the backend stand-in of stubs/ on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 takes a free port, and JUnit builds a fresh instance, and so a fresh server, for each
     * test.
     */
    private val server = GazeServer.start(0)
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = screen.get()
    private val wm = app.getSystemService(WindowManager::class.java)
    private val dm = app.resources.displayMetrics

    @After fun stop() {
        // MideZaBus and TapService.instance are static, so without this cleanup a socket or tap
        // service would carry over into the next test.
        MideZaBus.socket?.close(); MideZaBus.socket = null; TapService.instance = null; server.shutdown()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun waitFor(what: () -> Boolean) {
        // Socket replies come on okhttp threads and reach the UI through posted tasks, so this
        // alternates running the paused main looper with real sleeps, for up to about 5 s (250 ×
        // 20 ms).
        repeat(250) { idle(); if (what()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }
    private fun text(id: Int) = main.findViewById<TextView>(id)
    private fun status(id: Int) = text(id).let { it.text.toString() to it.currentTextColor }
    private fun click(id: Int) = text(id).performClick()

    /** Presses "추적 시작" as a user would; the host then starts the service it asked for. */
    private fun startTracking(): TrackingService {
        // Without front-camera info, the service's openCamera returns early and camera() would
        // find null.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        text(R.id.et_server).text = "ws://127.0.0.1:${server.port}/ws"
        click(R.id.btn_start)
        // Building from the recorded intent runs onCreate, which reads the MideZaBus.socket the
        // click just set and opens the shadow camera.
        return Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().get()
    }

    /** What the system does once the user turns the service on. */
    private fun connect(s: AccessibilityService) =
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").run { isAccessible = true; invoke(s) }

    private fun camera(s: TrackingService) =
        TrackingService::class.java.getDeclaredField("camera").run { isAccessible = true; get(s) as Camera }

    /** A 640x480 NV21 frame, bright but for a dark w×h box centred at (x, y) of the frame. */
    private fun frame(s: TrackingService, x: Float, y: Float, w: Int = 21, h: Int = 21) {
        val nv21 = ByteArray(640 * 480 * 3 / 2) { 200.toByte() }
        // For example, (0.25, 0.75) gives cx = 160 and cy = 360. Rows 350..370 and columns
        // 150..170 are set to luma 10, under GazeServer's DARK of 60, so the centroid comes back
        // as about 160/640 and 360/480.
        val cx = (x * 640).toInt(); val cy = (y * 480).toInt()
        for (r in cy - h / 2..cy + h / 2) for (c in cx - w / 2..cx + w / 2) nv21[r * 640 + c] = 10
        // Cleared so that waitFor only sees the reply to this frame.
        MideZaBus.latest = null
        shadowOf(camera(s)).invokePreviewCallback(nv21)
        waitFor { MideZaBus.latest != null }
    }

    @Test fun mainScreenShowsAddressAndStatus() {
        assertEquals(BuildConfig.SERVER_WS_URL, text(R.id.et_server).text.toString())
        for (id in listOf(R.id.tv_server, R.id.tv_cam, R.id.tv_overlay, R.id.tv_access))
            // Nothing is ready on a fresh start: there is no socket, permission, overlay right or
            // tap service.
            assertEquals(main.getColor(R.color.bad), status(id).second)
        assertEquals("카메라 권한: 없음", status(R.id.tv_cam).first)
    }

    @Test fun everyRFieldResolvesToItsResource() {
        for (c in R::class.java.classes) for (f in c.declaredFields) {
            val id = f.getInt(null)
            // Dots in resource names become underscores in R fields, so Theme_ is turned back into
            // Theme. before comparing.
            assertEquals(f.name.replace("Theme_", "Theme."), app.resources.getResourceEntryName(id))
            assertEquals(c.simpleName, app.resources.getResourceTypeName(id))
        }
    }

    @Test fun cameraButtonRequestsPermission() {
        click(R.id.btn_cam)
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Granting through the shadow calls no permission callback, so a pause and resume runs
        // refresh via onResume.
        screen.pause().resume()
        assertEquals("카메라 권한: OK" to main.getColor(R.color.ok), status(R.id.tv_cam))
    }

    @Test fun overlayButtonOpensItsSettings() {
        click(R.id.btn_overlay)
        val i = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.action)
        assertEquals("package:com.mideza.app", i.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        screen.pause().resume()
        assertEquals("오버레이 권한: OK", status(R.id.tv_overlay).first)
    }

    @Test fun accessibilityButtonOpensSettingsAndServiceConnects() {
        click(R.id.btn_access)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).nextStartedActivity.action)
        // connect invokes AccessibilityService's protected onServiceConnected by reflection, which
        // dispatches to TapService's override and sets instance.
        connect(Robolectric.setupService(TapService::class.java))
        screen.pause().resume()
        assertEquals("접근성 서비스: OK", status(R.id.tv_access).first)
    }

    @Test fun startSendsFramesAndStopReleasesAll() {
        val s = startTracking()
        // The label changes only after onState is posted to the UI thread, hence the wait.
        waitFor { text(R.id.tv_server).text == "서버 연결: OK" }
        assertEquals("추적 중지", text(R.id.btn_start).text.toString())
        frame(s, 0.25f, 0.75f)
        val c = MideZaBus.latest!!
        // Uncalibrated, GazeServer maps the centroid with slope 1 and offset 0, and a square box
        // is not flat enough to count as a blink.
        assertTrue(c.found && !c.touch && abs(c.x - 0.25f) < 0.01f && abs(c.y - 0.75f) < 0.01f)

        val socket = MideZaBus.socket!!
        click(R.id.btn_start)
        // stopService is only recorded and the built service is not destroyed, so onDestroy is
        // called by hand below.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(MideZaBus.socket == null && !socket.connected)
        assertEquals("추적 시작", text(R.id.btn_start).text.toString())
        val cam = camera(s).also { s.onDestroy() }
        assertTrue(shadowOf(cam).isReleased)
    }

    @Test fun startNeedsAddressAndCamera() {
        text(R.id.et_server).text = " "
        click(R.id.btn_start)
        assertNotNull(main.findViewById<TextInputLayout>(R.id.til_server).error)
        text(R.id.et_server).text = "ws://127.0.0.1:${server.port}/ws"
        click(R.id.btn_start)
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        // Both checks stop startTracking before any socket or service exists.
        assertTrue(MideZaBus.socket == null && shadowOf(app).nextStartedService == null)
    }

    @Test fun cursorFollowsGazeAndBlinkTaps() {
        ShadowSettings.setCanDrawOverlays(true)
        val tap = Robolectric.setupService(TapService::class.java).also { connect(it) }
        val s = startTracking()
        val cursor = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<CursorView>().single()
        frame(s, 0.5f, 0.25f)
        val lp = cursor.layoutParams as WindowManager.LayoutParams
        // This uses the same centring as TrackingService.onCursor: the ring's middle sits on the
        // scaled gaze point.
        assertEquals((MideZaBus.latest!!.x * dm.widthPixels).toInt() - cursor.measuredWidth / 2, lp.x)
        assertEquals((MideZaBus.latest!!.y * dm.heightPixels).toInt() - cursor.measuredHeight / 2, lp.y)
        assertTrue(shadowOf(tap).gesturesDispatched.isEmpty())

        frame(s, 0.5f, 0.5f, 41, 5)   // closed eye: a flat dark box
        // A 41 × 5 box gives a height-to-width ratio of 5/41 ≈ 0.12, under 0.3. The previous frame
        // was open, so this reply is the touch.
        assertTrue(MideZaBus.latest!!.touch)
        val path = shadowOf(tap).gesturesDispatched.single().description().getStroke(0).path
        val p = Shadow.extract<ShadowLegacyPath>(path).points[0]
        // The tap's start point is the same scaled gaze point, to within half a pixel.
        assertEquals(MideZaBus.latest!!.x * dm.widthPixels, p.x, 0.5f)
        assertEquals(MideZaBus.latest!!.y * dm.heightPixels, p.y, 0.5f)
        s.onDestroy()
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(wm).views.none { it is CursorView })
    }

    @Test fun calibrationRunsNinePointsAndClosesOnFit() {
        val s = startTracking()
        waitFor { MideZaBus.socket!!.connected }
        click(R.id.btn_calib)
        val calib = Robolectric.buildActivity(CalibrationActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        idle(3000)
        calib.recreate()   // rotated mid-run: only the new screen's nine points count
        idle(800)
        for (y in listOf(0.1f, 0.5f, 0.9f)) for (x in listOf(0.1f, 0.5f, 0.9f)) {
            frame(s, x, y)
            idle(1150)
        }
        waitFor { calib.get().isFinishing }
        assertEquals("캘리브레이션 완료 (9 점)", ShadowToast.getTextOfLatestToast())
    }

    @Test fun calibrationWithoutTrackingToastsAndCloses() {
        click(R.id.btn_calib)
        val calib = Robolectric.buildActivity(CalibrationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // With MideZaBus.socket null, the calibration screen finishes during setup.
        assertTrue(calib.isFinishing)
        assertEquals("먼저 '추적 시작'을 눌러 주세요", ShadowToast.getTextOfLatestToast())
    }
}

/** The start, outside the default test set: `mvn test -Dtest=Launch` opens MainActivity and prints its texts. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    private fun show(v: View) {
        // TextInputLayout is a ViewGroup but not a TextView, so its hint is printed and then its
        // children are walked.
        if (v is TextView) println(v.text) else if (v is TextInputLayout) println(v.hint)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }

    @Test fun start() = show(Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView)
}
