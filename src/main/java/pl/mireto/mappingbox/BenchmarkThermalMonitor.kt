/*
 * Tracks frame-rate and temperature samples separately for warp on and warp off, to flag a lasting
 * frame-rate drop and whether temperature rose with it. record sends each sample to the Mode
 * chosen by the warp flag and builds an early baseline average and a rolling 30-sample average
 * there. snapshot reads that same Mode back into an immutable Snapshot. The two modes share no
 * state, so each measures running time from its own first sample.
 */
package pl.mireto.mappingbox

import java.util.ArrayDeque

internal class BenchmarkThermalMonitor {
    internal data class Snapshot(
        val baselineFps: Double?,
        val recentFps: Double?,
        val maxDropPercent: Double,
        val baselineTemperatureC: Double?,
        val peakTemperatureC: Double?,
        val possibleThermalThrottling: Boolean,
        val performanceDecline: Boolean
    )

    // Running statistics kept separately for the warp-on and warp-off runs.
    private class Mode {
        /**
         * Set by the first accepted sample, so running time counts from here and rejected
         * intervals before it are ignored.
         */
        var firstObservedMs: Long? = null
        val recent = ArrayDeque<Double>()
        var recentSum: Double = 0.0
        var baselineSum: Double = 0.0
        var baselineCount: Int = 0
        var maxDropPercent: Double = 0.0
        var initialTemperatureSum: Double = 0.0
        var initialTemperatureCount: Int = 0
        var peakTemperature: Double? = null
        var thermalSuspected: Boolean = false
        var decline: Boolean = false
    }

    private val off = Mode()
    private val on = Mode()

    fun record(
        elapsedMs: Long,
        warp: Boolean,
        renderedFrames: Long,
        intervalMs: Long,
        temperatureC: Double?
    ) {
        // Rejects intervals outside 1..2500 ms before any state changes, which also keeps the fps
        // division below from dividing by zero.
        if (intervalMs <= 0L || intervalMs > 2500L) return
        val mode = if (warp) on else off
        if (mode.firstObservedMs == null) mode.firstObservedMs = elapsedMs
        val runningMs = (elapsedMs - (mode.firstObservedMs ?: elapsedMs)).coerceAtLeast(0L)
        // Example: 45 frames over 1500 ms gives 30.0 fps.
        val fps = (renderedFrames.coerceAtLeast(0L) * 1000.0) / intervalMs

        if (temperatureC != null && !temperatureC.isInfinite() && !temperatureC.isNaN() && temperatureC in -10.0..150.0) {
            // The peak is updated even during warm-up, while baseline temperatures only come from
            // samples taken in the baseline window.
            mode.peakTemperature = maxOf(mode.peakTemperature ?: temperatureC, temperatureC)
        }
        // Skip the warm-up period, then collect the baseline during the first 90 seconds.
        if (runningMs < 10_000L) return
        // The baseline takes at most 30 samples, between 10 s and 90 s of running time.
        if (runningMs <= 90_000L && mode.baselineCount < 30) {
            mode.baselineCount += 1
            mode.baselineSum += fps
            if (temperatureC != null && !temperatureC.isInfinite() && !temperatureC.isNaN() && temperatureC in -10.0..150.0) {
                mode.initialTemperatureSum += temperatureC
                mode.initialTemperatureCount += 1
            }
        }
        // Sliding window of the last 30 samples.
        mode.recent.addLast(fps)
        mode.recentSum += fps
        // removeFirst returns the evicted value, so the sum always matches the window contents.
        if (mode.recent.size > 30) mode.recentSum -= mode.recent.removeFirst()
        // Comparison starts only after 3 minutes, with at least 20 baseline samples and 20 window
        // samples.
        if (runningMs < 180_000L || mode.baselineCount < 20 || mode.recent.size < 20) return

        val baseline = mode.baselineSum / mode.baselineCount
        val recent = mode.recentSum / mode.recent.size
        if (baseline < 5.0) return
        // Example: a baseline of 60 and a recent value of 48 give a 20% drop, which sets decline.
        val drop = ((baseline - recent) * 100.0 / baseline).coerceAtLeast(0.0)
        mode.maxDropPercent = maxOf(mode.maxDropPercent, drop)
        if (drop >= 15.0) {
            mode.decline = true
            val initialTemp = if (mode.initialTemperatureCount > 0) mode.initialTemperatureSum / mode.initialTemperatureCount else null
            // Example: a baseline temperature of 38 and a peak of 44 mark throttling as suspected.
            if (mode.peakTemperature != null && initialTemp != null && mode.peakTemperature!! - initialTemp >= 5.0) {
                mode.thermalSuspected = true
            }
        }
    }

    fun snapshot(warp: Boolean): Snapshot {
        val mode = if (warp) on else off
        // Averages stay null until their 20-sample thresholds are met, and both flags stay true
        // once set.
        return Snapshot(
            baselineFps = if (mode.baselineCount >= 20) mode.baselineSum / mode.baselineCount else null,
            recentFps = if (mode.recent.size >= 20) mode.recentSum / mode.recent.size else null,
            maxDropPercent = mode.maxDropPercent,
            baselineTemperatureC = if (mode.initialTemperatureCount > 0) mode.initialTemperatureSum / mode.initialTemperatureCount else null,
            peakTemperatureC = mode.peakTemperature,
            possibleThermalThrottling = mode.thermalSuspected,
            performanceDecline = mode.decline
        )
    }
}
