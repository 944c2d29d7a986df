/*
 * Keeps a running per-field maximum of memory readings in MiB as an immutable peak that is
 * replaced on each observation. sample reads Java heap use from Runtime and PSS from Debug.
 */
package pl.mireto.mappingbox

import android.os.Debug
import kotlin.math.max

class BenchmarkMemoryTracker {
    private var state = BenchmarkMemoryPeak()

    fun reset() {
        state = BenchmarkMemoryPeak()
    }

    fun observe(
        appPssMiB: Int,
        javaHeapMiB: Int,
        nativePssMiB: Int,
    ) {
        // Each field peaks on its own, so one snapshot may mix values from different samples;
        // negative inputs count as 0.
        state = BenchmarkMemoryPeak(
            appPssMiB = max(state.appPssMiB, appPssMiB.coerceAtLeast(0)),
            javaHeapMiB = max(state.javaHeapMiB, javaHeapMiB.coerceAtLeast(0)),
            nativePssMiB = max(state.nativePssMiB, nativePssMiB.coerceAtLeast(0)),
            samples = state.samples + 1,
        )
    }

    fun snapshot(): BenchmarkMemoryPeak = state

    fun sample() {
        val runtime = Runtime.getRuntime()
        val javaMiB = ((runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L)).toInt()
        val info = Debug.MemoryInfo()
        // A failed read skips the sample without counting it.
        runCatching {
            Debug.getMemoryInfo(info)
            observe(info.totalPss / 1024, javaMiB, info.nativePss / 1024)
        }
    }
}
