package pl.mireto.mappingbox

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The host's part of a test: the device (Robolectric) gets media info for every data source, the
 * box is pointed at this machine, and the service is handed to whoever binds it.
 */
object Box {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("mapping", Context.MODE_PRIVATE)
    private val http = Executors.newCachedThreadPool { Thread(it, "test-http").apply { isDaemon = true } }

    fun prepareDevice(durationMs: Int = 60_000) {
        // No online update manifest: PeerApkUpdates would otherwise check its default host.
        prefs.edit().putString("net_address", "127.0.0.1").putString("online_update_manifest_url", "").commit()
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(durationMs, 0) }
    }

    fun storeVideo(name: String, bytes: ByteArray = ByteArray(2048) { it.toByte() }): File =
        File(File(app.filesDir, "videos").apply { mkdirs() }, name).apply { writeBytes(bytes) }

    /** Starts MainActivity with its PlaybackService bound, as the system would. */
    fun start(): Pair<ActivityController<MainActivity>, PlaybackService> {
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val intent = Intent(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.onBind(intent),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity to service
    }

    /** Starts the app on the stored [videos] and waits until the first one plays. */
    fun startPlaying(vararg videos: String): Pair<ActivityController<MainActivity>, PlaybackService> {
        prepareDevice()
        videos.forEach { storeVideo(it) }
        return start().also { (_, service) -> check(until { service.media?.isPlaying == true }) { "nothing plays" } }
    }

    /** Runs the main looper until [done] holds, at most [timeoutMs] of real time. */
    fun until(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    class Reply(val status: Int, val body: String)

    /** POST /menu with the PIN, as the phone's page sends it. */
    fun menu(service: PlaybackService, command: String): Reply = request(
        "${service.web!!.url}/menu", "POST",
        mapOf("Content-Type" to "application/json", "X-Box-Code" to service.web!!.code),
        command.toByteArray(),
    )

    /** Sends one request from another thread while the main looper keeps running. */
    fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): Reply {
        val future: Future<Reply> = http.submit(Callable {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            Reply(status, text)
        })
        check(until(15_000) { future.isDone }) { "no reply from $url" }
        return future.get()
    }
}
