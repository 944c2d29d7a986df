package pl.mireto.mappingbox

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the box in its host, Robolectric, and keeps it running: `mvn -q test -Pstart`, for
 * `-Dbox.seconds=N` or until stopped. Not a test; the normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class BoxLauncher {
    @Test
    fun run() {
        Box.prepareDevice()
        val (activity, service) = Box.start()
        val web = service.web!!
        println("Mapping Box: ${web.url}  PIN ${web.code}")
        println("Pairing link: ${web.qrPairingUrl()}")
        val seconds = System.getProperty("box.seconds")?.toLongOrNull()
        val end = seconds?.let { System.nanoTime() + it * 1_000_000_000L } ?: Long.MAX_VALUE
        // The main looper runs in step with real time, so playback and the web server's work go on.
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        activity.destroy()
        service.onDestroy()
    }
}
