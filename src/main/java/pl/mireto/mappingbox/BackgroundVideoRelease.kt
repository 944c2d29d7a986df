/*
 * Runs a release action on a daemon thread so a caller can wait a bounded time for it. onFinished
 * runs whether release returns or throws, and then the latch opens.
 */
package pl.mireto.mappingbox

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class BackgroundVideoRelease(
    private val release: () -> Unit,
    private val onFinished: () -> Unit = {},
) {
    @Volatile private var succeeded = false
    private val finished = CountDownLatch(1)

    fun start() {
        Thread({
            try {
                release()
                succeeded = true
            } catch (error: Throwable) {
                // A failed release is reported through await() returning false.
            } finally {
                // The nested finally counts down even if onFinished throws, so waiters are not
                // held until the timeout.
                try { onFinished() } finally { finished.countDown() }
            }
        }, "mapping-web-delete-release").apply { isDaemon = true }.start()
    }

    // True only if the thread finished within the timeout and release did not throw. A negative
    // timeout becomes zero, an immediate check.
    fun await(timeoutMs: Long): Boolean =
        finished.await(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS) && succeeded
}
