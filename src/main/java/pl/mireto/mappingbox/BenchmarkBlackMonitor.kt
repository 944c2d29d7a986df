package pl.mireto.mappingbox

/**
 * Observes dark-frame probes and reports a new suspected blackout only after
 * a continuous run reaches the configured duration.
 */
internal class BenchmarkBlackMonitor(
    private val minimumDarkMs: Long = 3_000L,
) {
    var probeCount = 0
        private set
    var incidents = 0
        private set
    var longestDarkMs = 0L
        private set
    var suspected = false
        private set

    private var darkSince: Long? = null

    fun observe(timeMs: Long, dark: Boolean) {
        probeCount++
        if (dark) {
            val started = darkSince ?: timeMs.also { darkSince = it }
            // Clamped so a clock stepping backwards cannot give a negative duration.
            val duration = (timeMs - started).coerceAtLeast(0L)
            longestDarkMs = maxOf(longestDarkMs, duration)
            // Each continuous dark run counts as at most one incident. For example, with 3000 ms,
            // dark probes at 0, 1000 and 3000 add one incident at 3000, and only a non-dark probe
            // re-arms it.
            if (duration >= minimumDarkMs && !suspected) {
                incidents++
                suspected = true
            }
        } else {
            darkSince = null
            suspected = false
        }
    }
}
