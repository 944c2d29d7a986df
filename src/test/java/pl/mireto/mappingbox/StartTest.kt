/*
 * Starts the activity and playback service through the Box helper and checks a fresh start: the
 * first video by name plays, and the on-screen text shows the local web address and PIN. It also
 * checks that an uncaught crash on another thread appears in the PIN-protected stats page.
 */
package pl.mireto.mappingbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun device() = Box.prepareDevice()

    @Test
    fun appStartedPlaysFirstStoredVideoAndShowsAddress() {
        Box.storeVideo("video-b.mp4")
        // These are stored out of order, so the assertion below shows that the first video is
        // chosen by name, not by the order the files were written.
        Box.storeVideo("video-a.mp4")
        val (activity, service) = Box.start()
        assertTrue(Box.until { service.media?.isPlaying == true })
        assertEquals("app:video-a.mp4", service.current?.id)
        val osd = activity.get().osd.text.toString()
        assertTrue(osd, osd.contains("http://127.0.0.1:") && osd.contains("PIN ${service.web!!.code}"))
        assertTrue(Box.request(service.web!!.url).body.contains("X-Box-Code"))
        activity.destroy()
        service.onDestroy()
    }

    @Test
    fun crashIsReportedOnceInTheStatistics() {
        val (activity, service) = Box.start()
        val pin = mapOf("X-Box-Code" to service.web!!.code)
        Thread({ throw IllegalStateException("boom") }, "crashing-thread").apply { start(); join() }

        val first = Box.request("${service.web!!.url}/stats", headers = pin).body
        assertTrue(first, first.contains("Thread: crashing-thread") && first.contains("IllegalStateException: boom"))
        // A second read must no longer contain the crash, so each report is served only once.
        assertTrue(!Box.request("${service.web!!.url}/stats", headers = pin).body.contains("crashing-thread"))
        activity.destroy()
        service.onDestroy()
    }
}
