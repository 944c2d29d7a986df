/*
 * Runs a one-time background check of legacy conversion files and keeps counters that describe
 * turns into a status line.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

object LegacyConversionAudit {
    private val requested = AtomicBoolean(false)
    @Volatile private var pending = 0
    @Volatile private var rejected = 0
    @Volatile private var running = false

    fun request(context: Context) {
        // Only the first call starts the audit; a refused submission resets both flags so a later
        // call can retry.
        if (!requested.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        val mediaRoot = appContext.filesDir
        running = true
        if (!ConversionValidation.submit { try {
            // pending starts at the file count and drops by one per verified file; each failure
            // raises rejected instead.
            val legacy = ConversionFiles.legacyPending(mediaRoot); pending = legacy.size
            for (file in legacy) {
                val before = ConversionFiles.fingerprint(file)
                val result = ConversionValidation.check(file, old = true)
                // The fingerprint from before the check is passed along, and the browse cache is
                // cleared after each verified file.
                if (result.valid && ConversionFiles.markLegacyVerified(mediaRoot, file, before)) {
                    pending -= 1; VideoRepository.invalidateBrowseCache()
                } else rejected++
                Log.i("MappingBoxConversion", "Legacy verification: ${result.reason}; preserved=true")
                // A timeout or missing validator ends the pass, leaving the rest counted as
                // pending.
                if (result.reason == "TIMEOUT" || result.reason == "VALIDATOR_UNAVAILABLE") break
            }
        } catch (e: Exception) {
            rejected++; Log.w("MappingBoxConversion", "Legacy audit incomplete; files preserved", e)
        }
        finally { running = false } }) { running = false; requested.set(false) }
    }

    /**
     * Returns an empty string before any audit and after one that ends with nothing pending or
     * rejected.
     */
    fun describe(english: Boolean): String = if (running || pending != 0 || rejected != 0)
        if (english) "Legacy conversions: verification ${if (running) "running" else "finished"}; hidden/preserved=$pending, rejected=$rejected."
        else "Starsze konwersje: weryfikacja ${if (running) "trwa" else "zakończona"}; ukryte/zachowane=$pending, odrzucone=$rejected."
    else ""
}
