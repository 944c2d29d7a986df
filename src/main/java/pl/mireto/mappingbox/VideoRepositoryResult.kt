/*
 * Bundles scanned video entries with an overall status, per-source statuses, a skip count and
 * truncation flag.
 */
package pl.mireto.mappingbox

data class VideoRepositoryResult(
    val entries: List<VideoEntry>,
    val status: SourceScanStatus,
    val perSourceStatus: Map<StorageStrategyPolicy.SourceKind, SourceScanStatus>,
    val skippedCount: Int = 0,
    val truncated: Boolean = false
)
