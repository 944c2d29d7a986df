/*
 * Player state read by sync logic on each tick and SYNC.
 */
package pl.mireto.mappingbox

data class SyncPlaybackSnapshot(
    val ready: Boolean,
    val playing: Boolean,
    val looping: Boolean,
    val positionMs: Long,
    val durationMs: Long,
)
