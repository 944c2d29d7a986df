/*
 * Sets up diagnostics at application start. The main process loads the previous UI-stall report,
 * starts a watchdog that records the main thread's stack when it stops responding, recovers
 * abandoned conversion staging files and requests the legacy conversion audit. Every process
 * installs a crash handler that writes a crash file, then hands the crash on; the companion lets
 * the UI read the stall report and read-then-delete the crash file.
 */
package pl.mireto.mappingbox

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class MappingBoxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The process name is /proc/self/cmdline up to its first NUL; other processes carry a
        // different name, and a read failure counts as not main, skipping the work below.
        val isMainProcess = runCatching {
            File("/proc/self/cmdline").readText().substringBefore('\u0000') == packageName
        }.getOrDefault(false)
        if (isMainProcess) {
            // Keeps up to 2,400 characters of the last run's report, shown until a new stall
            // replaces it.
            uiStallReport = runCatching {
                File(filesDir, UI_STALL_FILE_NAME).takeIf(File::isFile)?.readText()?.take(2_400).orEmpty()
            }.getOrDefault("")
            startUiStallWatchdog()
            runCatching { ConversionFiles.recoverAbandoned(filesDir) }
                .onFailure { Log.w("MappingBoxConversion", "Staging recovery incomplete; files remain hidden", it) }
            LegacyConversionAudit.request(this)
        }
        // Captured before replacement so the crash still reaches the earlier handler after the
        // file is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val version = try {
                    val info = packageManager.getPackageInfo(packageName, 0)
                    "${info.versionName} (${info.versionCode})"
                } catch (_: Exception) {
                    "unknown"
                }
                crashFile(this).writeText(
                    "Version: $version\n" +
                        "SDK: ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})\n" +
                        "Thread: ${thread.name}\n\n" +
                        Log.getStackTraceString(throwable),
                )
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun startUiStallWatchdog() {
        val mainHandler = Handler(Looper.getMainLooper())
        val mainThread = Looper.getMainLooper().thread
        val pingInFlight = AtomicBoolean(false)
        val reportedInFlight = AtomicBoolean(false)
        val lastBeat = AtomicLong(SystemClock.uptimeMillis())
        Thread(
            {
                try {
                    while (!Thread.currentThread().isInterrupted) {
                        // A ping is posted only after the previous one has run, so at most one is
                        // queued; running it records the heartbeat and rearms reporting.
                        if (pingInFlight.compareAndSet(false, true)) {
                            mainHandler.post {
                                lastBeat.set(SystemClock.uptimeMillis())
                                pingInFlight.set(false)
                                reportedInFlight.set(false)
                            }
                        }
                        // Measured from the last completed ping. Example: last beat at 10,000 ms,
                        // then the main thread blocks; the first check at or after 16,000 ms
                        // writes the report, and later checks skip it until a ping runs again.
                        val delayed = SystemClock.uptimeMillis() - lastBeat.get()
                        if (pingInFlight.get() && delayed >= 6_000L && reportedInFlight.compareAndSet(false, true)) {
                            val stack = mainThread.stackTrace.take(24).joinToString("\n") { "  at $it" }
                            uiStallReport = buildString {
                                appendLine("Time: ${Date()}")
                                appendLine("SDK: ${Build.VERSION.SDK_INT}")
                                appendLine("UI heartbeat delayed: ${delayed}ms")
                                append(stack)
                            }
                            runCatching { File(filesDir, UI_STALL_FILE_NAME).writeText(uiStallReport) }
                            Log.e("MappingBoxANR", uiStallReport)
                        }
                        Thread.sleep(1_500L)
                    }
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag; the loop condition then ends the thread.
                    Thread.currentThread().interrupt()
                }
            },
            "mapping-ui-watchdog",
        ).apply { isDaemon = true; start() }
    }

    companion object {
        private const val CRASH_FILE_NAME = "last_crash.txt"
        private const val UI_STALL_FILE_NAME = "last_ui_stall.txt"

        /**
         * Volatile because the watchdog thread writes it while other threads read it.
         */
        @Volatile private var uiStallReport = ""

        fun lastUiStallReport(): String = uiStallReport

        fun crashFile(context: Context): File = File(context.filesDir, CRASH_FILE_NAME)

        /**
         * Deleting after a successful read returns each crash once; a blank file or any I/O error
         * yields null.
         */
        fun readAndClearCrash(context: Context): String? = try {
            val file = crashFile(context)
            if (!file.isFile) null
            else file.readText().also { file.delete() }.takeIf(String::isNotBlank)
        } catch (_: Exception) {
            null
        }
    }
}
