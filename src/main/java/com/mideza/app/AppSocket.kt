/*
 * Wraps one OkHttp WebSocket to the backend. connect() opens it, and the listener keeps the
 * volatile connected flag up to date and reports each change through onState. Incoming text is
 * parsed as JSON and routed by its "type" field to onCursor or onCalibAck. Outgoing JPEG frames go
 * as binary and calibration commands as JSON text, and both are dropped silently while not
 * connected. The callbacks run on OkHttp's listener thread, so a caller that touches UI must post
 * to the main thread.
 */
package com.mideza.app

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * 백엔드와의 양방향 연결.
 *  - 송신: JPEG 프레임(바이너리), 캘리브레이션 명령(JSON 텍스트)
 *  - 수신: 커서 상태(JSON), 캘리브레이션 ack(JSON)
 */
class AppSocket(private val url: String) {
    /**
     * A read timeout of 0 turns the read timeout off, so a quiet link is not dropped between
     * cursor messages. The 15 s ping checks that the link is still alive instead, and a failed
     * ping ends in onFailure.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private var ws: WebSocket? = null

    /**
     * This is written on OkHttp's thread and read by the send methods on other threads, which is
     * why it is volatile.
     */
    @Volatile var connected: Boolean = false
        private set

    var onCursor: ((CursorState) -> Unit)? = null
    var onCalibAck: ((String, Int, Boolean) -> Unit)? = null   // action, samples, calibrated
    var onState: ((Boolean) -> Unit)? = null

    fun connect() {
        val req = Request.Builder().url(url).build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true; onState?.invoke(true)
            }
            override fun onMessage(webSocket: WebSocket, text: String) { handle(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { /* 현재 미사용 */ }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connected = false; onState?.invoke(false)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                connected = false; onState?.invoke(false)
            }
        })
    }

    /**
     * Fields that are missing fall back to false for booleans, 0 for x and y, and 1.0 for ear. A
     * missing or unknown type is ignored.
     */
    private fun handle(text: String) {
        val j = JSONObject(text)
        when (j.optString("type")) {
            "cursor" -> onCursor?.invoke(
                CursorState(
                    found = j.optBoolean("found"),
                    x = j.optDouble("x", 0.0).toFloat(),
                    y = j.optDouble("y", 0.0).toFloat(),
                    ear = j.optDouble("ear", 1.0).toFloat(),
                    blink = j.optBoolean("blink"),
                    touch = j.optBoolean("touch"),
                    calibrated = j.optBoolean("calibrated")
                )
            )
            "calib_ack" -> onCalibAck?.invoke(
                j.optString("action"), j.optInt("samples"), j.optBoolean("calibrated")
            )
        }
    }

    fun sendFrame(jpeg: ByteArray) {
        // The whole array, from 0 to size, is wrapped as the binary payload.
        if (connected) ws?.send(jpeg.toByteString(0, jpeg.size))
    }

    fun sendCalibPoint(x: Float, y: Float) =
        sendText(JSONObject().put("type", "calib_point").put("x", x).put("y", y))

    fun sendCalibFit() = sendText(JSONObject().put("type", "calib_fit"))
    fun sendCalibReset() = sendText(JSONObject().put("type", "calib_reset"))

    private fun sendText(o: JSONObject) {
        if (connected) ws?.send(o.toString())
    }

    /**
     * Code 1000 is a normal closure. The flag is cleared here at once rather than waiting for
     * onClosed, so later sends stop straight away.
     */
    fun close() { ws?.close(1000, "bye"); connected = false }
}
