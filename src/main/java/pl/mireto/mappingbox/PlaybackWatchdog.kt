/*
 * Detects stalled playback from periodic checks that pass the current time, readiness, whether
 * play is wanted, the reported position and the last frame time, returning a reason string or
 * null. State carries over between calls, so reset marks a new start, and any check with wantsPlay
 * false also resets it. Separate timeouts cover slow preparation, a frozen position and missing
 * video frames.
 */
package pl.mireto.mappingbox

class PlaybackWatchdog {
    private companion object {
        const val PREPARE_TIMEOUT_MS = 30_000L
        const val POSITION_TIMEOUT_MS = 20_000L
        const val FRAME_TIMEOUT_MS = 15_000L
    }

    private var startedAt = 0L
    private var progressedAt = 0L
    private var position = -1
    private var framesExpectedAt = 0L

    fun reset(now: Long) {
        startedAt = now
        progressedAt = now
        position = -1
        framesExpectedAt = now
    }

    fun check(
        now: Long,
        ready: Boolean,
        wantsPlay: Boolean,
        positionMs: Int,
        expectFrames: Boolean,
        lastFrameAt: Long
    ): String? {
        if (!wantsPlay) {
            reset(now)
            return null
        }
        if (!ready) {
            // No frame can arrive before the player is ready, so the frame timeout starts then.
            framesExpectedAt = now
            return if (now - startedAt >= PREPARE_TIMEOUT_MS) "timeout przygotowania" else null
        }

        if (positionMs != position) {
            position = positionMs
            progressedAt = now
        }

        // A newer frame counts as progress, so video that keeps rendering while the reported
        // position sticks does not trigger the position timeout.
        if (expectFrames && lastFrameAt > progressedAt) progressedAt = lastFrameAt
        if (!expectFrames) framesExpectedAt = now
        val frameSince = maxOf(framesExpectedAt, lastFrameAt)
        if (expectFrames && now - frameSince >= FRAME_TIMEOUT_MS) return "brak klatek wideo"
        if (now - progressedAt >= POSITION_TIMEOUT_MS) return "zatrzymany czas filmu"
        return null
    }
}
