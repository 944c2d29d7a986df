/*
 * Holds one browse level's folders, entries and other files, with overall and per-source scan
 * status plus skip, truncation and cache flags.
 */
package pl.mireto.mappingbox

data class BrowseLevelResult(
    val folders: List<FolderNode>,
    val entries: List<VideoEntry>,
    val status: SourceScanStatus,
    val perSourceStatus: Map<StorageStrategyPolicy.SourceKind, SourceScanStatus>,
    val skippedCount: Int = 0,
    val truncated: Boolean = false,
    val fromCache: Boolean = false,
    val otherFiles: List<OtherFileEntry> = emptyList()
)
