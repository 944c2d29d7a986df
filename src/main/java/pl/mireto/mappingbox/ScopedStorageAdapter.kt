/*
 * Turns a SAF tree scan into the common scan outcome. A blank or unparseable tree URI gives
 * NeedPermission with no entries. Otherwise, each located item becomes a VideoEntry tagged with
 * this adapter's kind, and the locator's status, skipped count and truncation flag pass through
 * unchanged.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import pl.mireto.mappingbox.StorageStrategyPolicy.SourceKind

object ScopedStorageAdapter : VideoSourceAdapter {
    override val kind: SourceKind = SourceKind.SAF_TREE

    override fun scan(
        context: Context,
        treeUri: String?,
        cancelled: () -> Boolean,
        signal: CancellationSignal?
    ): SourceScanOutcome {
        if (treeUri.isNullOrBlank()) return SourceScanOutcome(emptyList(), SourceScanStatus.NeedPermission)
        val uri = runCatching { Uri.parse(treeUri) }.getOrNull() ?: return SourceScanOutcome(emptyList(), SourceScanStatus.NeedPermission)
        val result = UsbVideoLocator.findVideosDetailed(context, uri, cancelled, signal)
        return SourceScanOutcome(
            entries = result.items.map { video ->
                VideoEntry(
                    id = "saf:${video.uri}",
                    uri = video.uri,
                    name = video.name,
                    source = kind,
                    parentLabel = video.parentLabel,
                    size = video.size,
                    mimeType = video.mimeType
                )
            },
            status = result.status,
            skippedCount = result.skippedCount,
            truncated = result.truncated
        )
    }
}
