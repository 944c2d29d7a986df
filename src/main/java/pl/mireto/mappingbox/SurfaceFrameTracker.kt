package pl.mireto.mappingbox

/**
 * Pending-frames coalescing for [android.graphics.SurfaceTexture.OnFrameAvailableListener].
 *
 * Instead of rendering once per signal, increment [signalSeq] in the listener;
 * the GL thread drains every missed frame via [consumePendingFrames] and renders once.
 */
internal class SurfaceFrameTracker {
    private var signalSeq: Long = 0
    private var consumedSeq: Long = 0
    private var hideUntilSignal: Long = 0

    @Volatile
    var hasFrame: Boolean = false
        private set

    /** First displayable frame has already been reported once. */
    @Volatile
    var frameReported: Boolean = false
        private set

    fun onFrameAvailable(): Long {
        synchronized(this) {
            signalSeq++
            return signalSeq
        }
    }

    fun resetFrameState() {
        synchronized(this) {
            // Frames signalled up to this point stay hidden; only a drain that consumes past this
            // count shows a frame.
            hideUntilSignal = signalSeq
            hasFrame = false
            frameReported = false
        }
    }

    fun resetForNewSurface() {
        synchronized(this) {
            // A new surface restarts signalling, so every counter returns to zero.
            signalSeq = 0
            consumedSeq = 0
            hideUntilSignal = 0
            hasFrame = false
            frameReported = false
        }
    }

    data class ConsumeResult(
        /** updateTexImage ran in this drain. */
        val updated: Boolean,
        /** Texture should be drawn (frames signalled before the last reset are suppressed). */
        val showFrame: Boolean,
        /** First displayable frame arrived since the last reset. */
        val firstFrame: Boolean,
        /** Producer has newer frames signalled than consumed — render one more. */
        val needsAnotherRender: Boolean,
    )

    /**
     * Drain pending frames, coalescing bursty producers.
     *
     * @param maxDrain cap per call (at least 1); if more than this are pending the
     *        remainder is left for a later call.
     */
    fun consumePendingFrames(
        maxDrain: Int = 16,
        updateTexImage: () -> Unit,
    ): ConsumeResult {
        val signalAtStart: Long
        val consumedAtStart: Long
        /**
         * Read both counters under the lock, then call updateTexImage outside it so the listener
         * is never blocked.
         */
        synchronized(this) {
            signalAtStart = signalSeq
            consumedAtStart = consumedSeq
        }
        /**
         * Nothing new to consume: keep the visibility the last drain set.
         */
        if (signalAtStart <= consumedAtStart) {
            return ConsumeResult(
                updated = false,
                showFrame = hasFrame,
                firstFrame = false,
                needsAnotherRender = false,
            )
        }

        /**
         * E.g. 20 signalled, 2 consumed, maxDrain 16: drains 16; maxDrain 0 still drains 1.
         */
        val pending = (signalAtStart - consumedAtStart).coerceAtMost(maxDrain.coerceAtLeast(1).toLong()).toInt()
        var updatesDone = 0
        for (i in 0 until pending) {
            try {
                updateTexImage()
                updatesDone++
            } catch (_: RuntimeException) {
                synchronized(this) {
                    // Only successful updates count as consumed; the rest stay pending.
                    consumedSeq = consumedAtStart + updatesDone
                    hasFrame = false
                }
                return ConsumeResult(
                    updated = false,
                    showFrame = false,
                    firstFrame = false,
                    needsAnotherRender = false,
                )
            }
        }

        synchronized(this) {
            consumedSeq = consumedAtStart + updatesDone
            // Signals that arrived during the drain, or were left by the cap, call for another
            // render.
            val needsAnotherRender = signalSeq > consumedSeq
            // Strict comparison: with hideUntilSignal 5, consumedSeq must reach 6.
            val aboveSeekWindow = consumedSeq > hideUntilSignal
            val firstFrame = aboveSeekWindow && !frameReported
            if (aboveSeekWindow) {
                hasFrame = true
                if (firstFrame) frameReported = true
            } else {
                hasFrame = false
            }
            return ConsumeResult(
                updated = true,
                showFrame = hasFrame,
                firstFrame = firstFrame,
                needsAnotherRender = needsAnotherRender,
            )
        }
    }
}
