package pl.mireto.mappingbox

/** Sample counters split by the benchmark warp flag. */
class BenchmarkCounters {
    /** Counters merged from samples with warp=true. */
    val mapped = Window()

    /** Counters merged from samples with warp=false. */
    val unwarped = Window()

    /**
     * Negative inputs count as zero, so a bad sample can never shrink a window's totals.
     */
    fun add(
        warp: Boolean,
        frames: Long,
        millis: Long,
        gaps: Long,
        stalled: Boolean,
    ) {
        val window = if (warp) mapped else unwarped
        window.renderedFrames += frames.coerceAtLeast(0L)
        window.elapsedMs += millis.coerceAtLeast(0L)
        window.gapsOver100ms += gaps.coerceAtLeast(0L)
        if (stalled) window.stalledSamples += 1L
    }

    data class Window(
        /** Frames included in the samples assigned to this warp state. */
        var renderedFrames: Long = 0L,
        /** Elapsed milliseconds included in this warp state. */
        var elapsedMs: Long = 0L,
        /** Gaps above 100 ms included in this warp state. */
        var gapsOver100ms: Long = 0L,
        /** Number of samples reported as stalled in this warp state. */
        var stalledSamples: Long = 0L,
    ) {
        /**
         * Zero elapsed time gives 0.0 rather than dividing by zero. Example: 300 frames over 5000
         * ms gives 60.0 fps.
         */
        fun averageFps(): Double =
            if (elapsedMs <= 0L) 0.0 else renderedFrames * 1000.0 / elapsedMs
    }
}
