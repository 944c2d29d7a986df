package pl.mireto.mappingbox

/** Snapshot of the synchronisation state. */
data class SyncDiagnostics(
    val role: SyncRole,
    val rttMs: Long,
    val signedDriftMs: Long?,
    val correctionsLastMinute: Int,
    val playbackSpeed: Float,
    val manualOffsetMs: Int,
    val adaptiveSpeedEnabled: Boolean,
    val clockSynchronized: Boolean,
)
