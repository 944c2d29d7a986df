package pl.mireto.mappingbox

/** Benchmark harness mode. */
enum class BenchmarkMode {
    PLAYBACK,
    CONVERSION,
    STRESS,
}
