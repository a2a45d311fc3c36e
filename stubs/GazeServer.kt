// Stand-in for the app's gaze backend, which can't be had here: a WebSocket server (okhttp's
// mockwebserver) on 127.0.0.1, path /ws. The pupil is the dark pixels of each JPEG frame it gets;
// calib_* messages fit x and y each as a least-squares line of that feature.
import java.net.InetAddress
import javax.imageio.ImageIO
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

/** One connection: the latest feature (pupil centroid, 0..1), samples (fx, fy, x, y), fit (ax, bx, ay, by). */
class GazeServer : WebSocketListener() {
    private var feature = doubleArrayOf(0.0, 0.0)
    private var hasFeature = false
    private var wasBlink = false
    private val samples = mutableListOf<DoubleArray>()
    private var fit: DoubleArray? = null

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val img = ImageIO.read(bytes.toByteArray().inputStream())
        var n = 0; var sx = 0.0; var sy = 0.0
        var x0 = img.width; var x1 = -1; var y0 = img.height; var y1 = -1
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val c = img.getRGB(x, y)
            if ((299 * (c shr 16 and 255) + 587 * (c shr 8 and 255) + 114 * (c and 255)) / 1000 < DARK) {
                n++; sx += x; sy += y
                x0 = minOf(x0, x); x1 = maxOf(x1, x); y0 = minOf(y0, y); y1 = maxOf(y1, y)
            }
        }
        if (n > 0) { feature = doubleArrayOf(sx / n / img.width, sy / n / img.height); hasFeature = true }
        val ear = if (n > 0) (y1 - y0 + 1).toDouble() / (x1 - x0 + 1) else 0.0
        val blink = n > 0 && ear < BLINK_EAR
        val a = fit ?: doubleArrayOf(1.0, 0.0, 1.0, 0.0)
        webSocket.send(JSONObject().put("type", "cursor").put("found", n > 0)
            .put("x", a[0] * feature[0] + a[1]).put("y", a[2] * feature[1] + a[3]).put("ear", ear)
            .put("blink", blink).put("touch", blink && !wasBlink).put("calibrated", fit != null).toString())
        wasBlink = blink
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val j = JSONObject(text)
        val action = j.optString("type")
        when (action) {
            "calib_reset" -> { samples.clear(); fit = null }
            "calib_point" -> if (hasFeature) samples += doubleArrayOf(feature[0], feature[1], j.getDouble("x"), j.getDouble("y"))
            "calib_fit" -> fit = if (samples.size < 3) null else (line(0, 2) + line(1, 3)).takeIf { v -> v.all { it.isFinite() } }
            else -> return
        }
        webSocket.send(JSONObject().put("type", "calib_ack").put("action", action)
            .put("samples", samples.size).put("calibrated", fit != null).toString())
    }

    /** Least squares t = a·f + b over the samples' columns f and t. */
    private fun line(f: Int, t: Int): DoubleArray {
        val n = samples.size
        val sf = samples.sumOf { it[f] }; val st = samples.sumOf { it[t] }
        val a = (n * samples.sumOf { it[f] * it[t] } - sf * st) / (n * samples.sumOf { it[f] * it[f] } - sf * sf)
        return doubleArrayOf(a, (st - a * sf) / n)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    companion object {
        const val DARK = 60        // luma below this is pupil
        const val BLINK_EAR = 0.3  // a dark box flatter than this is a closed eye

        /** Starts on 127.0.0.1:[port]; 0 picks a free port. */
        fun start(port: Int) = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = if (request.path == "/ws")
                    MockResponse().withWebSocketUpgrade(GazeServer()) else MockResponse().setResponseCode(404)
            }
            start(InetAddress.getByName("127.0.0.1"), port)
        }
    }
}

fun main(args: Array<String>) {
    println("gaze backend stand-in on ws://127.0.0.1:${GazeServer.start(args.firstOrNull()?.toInt() ?: 8000).port}/ws")
}
