package pl.mireto.mappingbox

import org.json.JSONObject

/** JVM heap and process PSS peaks kept by the benchmark memory tracker. */
data class BenchmarkMemoryPeak(
    /** Largest observed Android Debug PSS value, in MiB. */
    val appPssMiB: Int = 0,
    /** Largest observed Java heap usage, in MiB. */
    val javaHeapMiB: Int = 0,
    /** PSS reported separately for the native heap, in MiB. */
    val nativePssMiB: Int = 0,
    /** Number of memory observations merged into this peak. */
    val samples: Int = 0,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("appPssMiB", appPssMiB)
        .put("javaHeapMiB", javaHeapMiB)
        .put("nativePssMiB", nativePssMiB)
        .put("samples", samples)

    /**
     * Zero samples means nothing was measured, so the zero fields are not shown as a real peak.
     */
    fun describe(en: Boolean = false): String =
        if (samples == 0) {
            if (en) "Memory peak: n/a" else "Szczyt RAM: brak pomiaru"
        } else {
            (if (en) "Sampled app RAM peak: " else "Szczyt RAM aplikacji (próbkowany): ") +
                "$appPssMiB MiB PSS | Java $javaHeapMiB MiB | native $nativePssMiB MiB " +
                "($samples ${if (en) "samples" else "próbek"})"
        }

    companion object {
        private fun JSONObject.fromJsonInt(name: String): Int {
            val value = getInt(name)
            // Each MiB field must be within 0..0x20000. A missing, non-numeric or out-of-range
            // value throws instead of producing a peak.
            require(value in 0..0x20000)
            return value
        }

        fun fromJson(o: JSONObject): BenchmarkMemoryPeak {
            val appPssMiB = o.fromJsonInt("appPssMiB")
            val javaHeapMiB = o.fromJsonInt("javaHeapMiB")
            val nativePssMiB = o.fromJsonInt("nativePssMiB")
            // The sample count is bounded separately, to 0..100000.
            val samples = o.getInt("samples")
            require(samples in 0..100_000)
            return BenchmarkMemoryPeak(
                appPssMiB,
                javaHeapMiB,
                nativePssMiB,
                samples,
            )
        }
    }
}
