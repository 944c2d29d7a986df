package pl.mireto.mappingbox

/** Outcome of a single source scan. */
data class SourceScanOutcome(
    val entries: List<VideoEntry>,
    val status: SourceScanStatus,
    val skippedCount: Int = 0,
    val truncated: Boolean = false,
    val detail: String? = null
)
