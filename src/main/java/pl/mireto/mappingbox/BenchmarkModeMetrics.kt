/*
 * Holds one benchmark mode's counters and readings, derives frame rate and gap rate from them, and
 * converts to and from JSON. toJson writes absent optional readings as JSON null. fromJson reads
 * them back through optNumber, so null, NaN or infinite values become Kotlin null. fromJson throws
 * IllegalArgumentException when a required count or percentage is out of range.
 */
package pl.mireto.mappingbox

import org.json.JSONObject

data class BenchmarkModeMetrics(
    val frames: Long,
    val elapsedMs: Long,
    val gaps: Long,
    val stalls: Long,
    val baselineFps: Double?,
    val lastFps: Double?,
    val worstDeclinePercent: Double,
    val initialTempC: Double?,
    val peakTempC: Double?,
    val thermalSuspected: Boolean,
) {

    /**
     * Frames per second: for example, 3000 frames over 60000 ms gives 50.0. Zero elapsed time
     * yields 0.0 instead of dividing by zero.
     */
    val fps: Double
        get() = if (elapsedMs > 0) frames * 1_000.0 / elapsedMs else 0.0

    val gapsPerMinute: Double
        get() = if (elapsedMs > 0) gaps * 60_000.0 / elapsedMs else 0.0

    fun toJson(): JSONObject =
        JSONObject()
            .put("frames", frames)
            .put("elapsedMs", elapsedMs)
            .put("gaps", gaps)
            .put("stalls", stalls)
            .put("baselineFps", baselineFps ?: JSONObject.NULL)
            .put("lastFps", lastFps ?: JSONObject.NULL)
            .put("worstDeclinePercent", worstDeclinePercent)
            .put("initialTempC", initialTempC ?: JSONObject.NULL)
            .put("peakTempC", peakTempC ?: JSONObject.NULL)
            .put("thermalSuspected", thermalSuspected)

    companion object {
        fun fromJson(o: JSONObject): BenchmarkModeMetrics {
            val frames = o.getLong("frames").also { require(it >= 0) }
            // Elapsed time must lie between zero and 86,400,000 ms, which is one day.
            val elapsed = o.getLong("elapsedMs").also { require(it in 0..86_400_000L) }
            val gaps = o.getLong("gaps").also { require(it >= 0) }
            val stalls = o.getLong("stalls").also { require(it >= 0) }
            val baseline = o.optNumber("baselineFps")
            val last = o.optNumber("lastFps")
            val decline = o.getDouble("worstDeclinePercent").also { require(it in 0.0..100.0) }
            val initTemp = o.optNumber("initialTempC")
            val peakTemp = o.optNumber("peakTempC")
            // A missing thermal flag reads as false.
            val thermal = o.optBoolean("thermalSuspected", false)
            return BenchmarkModeMetrics(
                frames, elapsed, gaps, stalls, baseline, last,
                decline, initTemp, peakTempC = peakTemp, thermal,
            )
        }
    }
}
