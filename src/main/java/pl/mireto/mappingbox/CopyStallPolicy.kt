/*
 * Picks a watchdog action for a running copy from timestamps, where 0 means not set. A pending
 * cancel is checked first, so it forces release even while the copy is still active.
 */
package pl.mireto.mappingbox

internal object CopyStallPolicy {
    const val STALL_TIMEOUT_MS = 15_000L
    const val CANCEL_FORCE_RELEASE_MS = 3_000L

    enum class Action { NONE, FORCE_CANCEL, TIMEOUT_STALL }

    fun evaluate(
        copyInProgress: Boolean,
        nowMs: Long,
        lastActivityAtMs: Long,
        cancelRequestedAtMs: Long,
        stallTimeoutMs: Long = STALL_TIMEOUT_MS,
        cancelForceReleaseMs: Long = CANCEL_FORCE_RELEASE_MS,
    ): Action {
        if (!copyInProgress) return Action.NONE
        // For example, a cancel at 10,000 ms evaluated at 13,000 ms returns FORCE_CANCEL.
        if (cancelRequestedAtMs > 0L && nowMs - cancelRequestedAtMs >= cancelForceReleaseMs) {
            return Action.FORCE_CANCEL
        }
        if (lastActivityAtMs > 0L && nowMs - lastActivityAtMs >= stallTimeoutMs) {
            return Action.TIMEOUT_STALL
        }
        return Action.NONE
    }
}
