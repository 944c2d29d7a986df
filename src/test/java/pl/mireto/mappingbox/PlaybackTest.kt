/*
 * Tests the playback service on its own, with no activity: the playlist advancing and wrapping, a
 * single video looping and the watchdog replacing a stalled player. start() prepares the device
 * for the given video duration, stores the files, creates the service and waits until it plays.
 * idle() moves the main looper's clock forward.
 */
package pl.mireto.mappingbox

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var service: PlaybackService

    @After
    fun stop() = service.onDestroy()

    private fun start(durationMs: Int, vararg names: String) {
        Box.prepareDevice(durationMs)
        names.forEach { Box.storeVideo(it) }
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        assertTrue(Box.until { service.media?.isPlaying == true })
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun playlistMovesOnAtCompletionAndRepeats() {
        start(2_000, "video-a.mp4", "video-b.mp4")
        assertEquals("app:video-a.mp4", service.current?.id)
        // 2500 ms passes the end of the 2000 ms first video; the second becomes current and its
        // file URI is saved as last_uri, and a further idle wraps back to the first.
        idle(2_500)
        assertTrue(Box.until { service.current?.id == "app:video-b.mp4" && service.media?.isPlaying == true })
        assertEquals("file://${service.filesDir}/videos/video-b.mp4", Box.prefs.getString("last_uri", null))
        idle(2_500)
        assertTrue(Box.until { service.current?.id == "app:video-a.mp4" && service.media?.isPlaying == true })
    }

    @Test
    fun singleVideoLoops() {
        start(2_000, "video-a.mp4")
        val player = service.media
        idle(2_500)
        // The same captured player still plays with its position below 1000 ms, so the video
        // restarted in place.
        assertTrue(player!!.isPlaying)
        assertTrue(player.currentPosition < 1_000)
    }

    @Test
    fun watchdogRecoversAStalledPlayerAtItsPosition() {
        start(60_000, "video-a.mp4")
        idle(5_000)
        val stalled = service.media!!
        stalled.pause()
        // After the player is paused directly, 21 s of idling must bring a new playing player
        // whose position resumes near the 5000 ms reached.
        idle(21_000)
        assertTrue(Box.until { service.media?.isPlaying == true })
        assertNotSame(stalled, service.media)
        assertEquals("zatrzymany czas filmu", service.lastError)
        assertTrue("at ${service.media!!.currentPosition}", service.media!!.currentPosition in 4_900..6_000)

        // A slow preparation does not count against the frame timeout, which starts once ready.
        val watchdog = PlaybackWatchdog().apply { reset(0L) }
        // After reset(0), checks at 20 000 and 21 000 return null, and the check at 35 000 with
        // 500 as the fourth argument returns the frame message.
        assertNull(watchdog.check(20_000L, false, true, 0, true, 0L))
        assertNull(watchdog.check(21_000L, true, true, 0, true, 0L))
        assertEquals("brak klatek wideo", watchdog.check(35_000L, true, true, 500, true, 0L))
    }
}
