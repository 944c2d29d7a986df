/*
 * Adapts the legacy USB video scan to the common source-adapter result: scan runs the locator,
 * rewraps each found item as a VideoEntry tagged with this adapter's kind, and passes status,
 * skipped count and truncation through unchanged.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.os.CancellationSignal

internal object LegacyStorageAdapter : VideoSourceAdapter {
    override val kind: StorageStrategyPolicy.SourceKind = StorageStrategyPolicy.SourceKind.LEGACY_USB

    override fun scan(
        context: Context,
        treeUri: String?,
        cancelled: () -> Boolean,
        signal: CancellationSignal?,
    ): SourceScanOutcome {
        // Only the cancelled callback reaches the locator; treeUri and signal are not used here.
        val scan = UsbVideoLocator.findLegacyUsbVideosDetailed(context, cancelled = cancelled)
        return SourceScanOutcome(
            entries = scan.items.map { item ->
                VideoEntry(
                    id = "legacy:${item.uri}",
                    uri = item.uri,
                    name = item.name,
                    source = kind,
                    parentLabel = item.parentLabel,
                    size = item.size,
                    mimeType = item.mimeType,
                )
            },
            status = scan.status,
            skippedCount = scan.skippedCount,
            truncated = scan.truncated,
        )
    }
}
