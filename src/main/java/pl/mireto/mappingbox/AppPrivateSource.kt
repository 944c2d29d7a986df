/*
 * Lists finished videos from the app's private "videos" folder and turns them into scan entries.
 * scan checks cancellation once and then calls listCompletedFiles. That method first calls
 * LegacyConversionAudit.request, then keeps only non-empty regular files that have an accepted
 * prefix, do not end in .part or .tmp, and pass ConversionFiles.isReady and VideoChoice.isVideo.
 * Each entry's display name is read from the "mapping" preferences, with the file name as the
 * fallback.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import java.io.File
import java.util.Locale

object AppPrivateSource : VideoSourceAdapter {
    override val kind = StorageStrategyPolicy.SourceKind.APP_PRIVATE

    fun listCompletedFiles(context: Context): List<File> {
        LegacyConversionAudit.request(context)
        // listFiles gives null when the folder is missing or unreadable, and orEmpty turns that
        // into an empty list. Sorting uses Locale.ROOT, so the order does not depend on the device
        // language.
        return File(context.filesDir, "videos").listFiles()
            .orEmpty()
            .filter { file ->
                file.isFile &&
                    !file.name.endsWith(".part", ignoreCase = true) &&
                    !file.name.endsWith(".tmp", ignoreCase = true) &&
                    file.length() > 0L &&
                    (file.name.startsWith("video-") || file.name.startsWith("converted_")) &&
                    ConversionFiles.isReady(context.filesDir, file) &&
                    VideoChoice.isVideo(file.name, null)
            }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    override fun scan(
        context: Context,
        treeUri: String?,
        cancelled: () -> Boolean,
        signal: CancellationSignal?,
    ): SourceScanOutcome {
        // Cancellation is checked only here, and signal is never read.
        if (cancelled()) return SourceScanOutcome(emptyList(), SourceScanStatus.Cancelled)
        val preferences = context.getSharedPreferences("mapping", Context.MODE_PRIVATE)
        val entries = listCompletedFiles(context).map { file ->
            val uri = Uri.fromFile(file)
            VideoEntry(
                id = "app:${file.name}",
                uri = uri,
                name = preferences.getString("name_${uri.toString().hashCode()}", file.name) ?: file.name,
                source = kind,
                size = file.length(),
            )
        }
        // Empty means no file passed the filter, not that the scan failed.
        return SourceScanOutcome(
            entries = entries,
            status = if (entries.isEmpty()) SourceScanStatus.Empty else SourceScanStatus.Ready,
        )
    }
}
