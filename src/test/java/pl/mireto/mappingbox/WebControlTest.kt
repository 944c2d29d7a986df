/*
 * Runs the app's local web server and checks its HTTP routes, with the PIN sent in the X-Box-Code
 * header. PUT /film saves, names and plays an upload, and DELETE /file removes the playing copy.
 * Wrong PINs and non-MP4 uploads are refused, and /peer-update-info describes the APK. Each test
 * calls launch itself, so a test can store videos before starting.
 */
package pl.mireto.mappingbox

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class WebControlTest {
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var service: PlaybackService
    /**
     * 4 KB that begins with an MP4 ftyp box header, which is enough for the server's film check.
     * The same size of zeros gets 415 below.
     */
    private val film = ByteArray(4096).also { "\u0000\u0000\u0000\u0018ftypisom".toByteArray().copyInto(it) }
    private val url get() = service.web!!.url
    private val pin get() = mapOf("X-Box-Code" to service.web!!.code)

    @Before
    fun start() {
        Box.prepareDevice()
    }

    @After
    fun stop() {
        // Every test must have called launch, or these lateinit fields throw here.
        activity.destroy()
        service.onDestroy()
    }

    private fun launch() {
        val started = Box.start()
        activity = started.first
        service = started.second
    }

    private fun upload(name: String, headers: Map<String, String> = pin, body: ByteArray = film) =
        Box.request("$url/film", "PUT", headers + ("X-Video-Name" to name), body)

    @Test
    fun uploadedFilmIsSavedNamedListedAndPlayed() {
        launch()
        // With no videos stored, the service enters setup mode.
        assertTrue(Box.until { service.setupMode })

        // The name is percent-encoded in the header and stored decoded, as the listing below
        // shows.
        val reply = upload("Wakacje%202026.mp4")

        assertEquals(201, reply.status)
        assertTrue(Box.until { service.media?.isPlaying == true })
        val videos = JSONObject(Box.request("$url/files", headers = pin).body).getJSONArray("videos")
        assertEquals(1, videos.length())
        assertEquals("Wakacje 2026.mp4", videos.getJSONObject(0).getString("name"))
        assertTrue(videos.getJSONObject(0).getBoolean("playing"))
        val stored = File(service.filesDir, "videos").listFiles()!!.single()
        assertTrue(stored.readBytes().contentEquals(film))
    }

    @Test
    fun deletingThePlayingCopyStopsAndDeletesIt() {
        val stored = Box.storeVideo("video-a.mp4")
        launch()
        assertTrue(Box.until { service.media?.isPlaying == true })

        val reply = Box.request("$url/file", "DELETE", pin + ("X-File-Id" to "app:video-a.mp4"))

        assertEquals(200, reply.status)
        assertFalse(stored.exists())
        assertTrue(Box.until { service.playlist.isEmpty() })
        assertEquals(null, service.media)
        // An id with the saf: prefix, outside app storage, gets 409 instead of being deleted.
        assertEquals(409, Box.request("$url/file", "DELETE", pin + ("X-File-Id" to "saf:content")).status)
    }

    @Test
    fun wrongPinAndBadFilmHeaderAreRefused() {
        launch()
        assertEquals(403, upload("film.mp4", mapOf("X-Box-Code" to "x")).status)
        // The listing needs the PIN too; a request with no header gets 403.
        assertEquals(403, Box.request("$url/files").status)
        assertEquals(415, upload("film.mp4", body = ByteArray(4096)).status)
        // A valid MP4 body under an .avi name is refused, so the name is checked as well as the
        // bytes.
        assertEquals(415, upload("film.avi").status)
        assertTrue(File(service.filesDir, "videos").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun peerUpdateInfoDescribesTheInstalledApk() {
        launch()
        // The host's APK (under Robolectric, the packaged resources) stands for the installed one.
        val apk = File(service.applicationInfo.sourceDir)

        // This route is asked without the PIN header, unlike the others.
        val info = JSONObject(Box.request("$url/peer-update-info").body)

        assertEquals("AndroidMappingBox", info.getString("product"))
        assertEquals(service.packageName, info.getString("packageName"))
        assertEquals(apk.length(), info.getLong("apkBytes"))
        // Lowercase hex SHA-256 of the whole APK file, two digits per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, info.getString("sha256"))
    }
}
