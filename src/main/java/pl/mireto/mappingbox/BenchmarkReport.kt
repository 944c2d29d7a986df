/*
 * Holds one benchmark run's device, clip, HDMI output and measured results, and turns them into
 * JSON, a one-line label, a readable summary or a two-report comparison. toJson writes the
 * schemaVersion 1 layout. The companion's fromJson reads that layout back, checks every field
 * against a range or length cap, and falls back to defaults for the optional fields. Both summary
 * and compare branch on mode: CONVERSION reports per-file conversion cases, while the other modes
 * report corners-on and corners-off playback metrics. The nested metric types supply their own
 * toJson, fromJson and describe.
 */
package pl.mireto.mappingbox

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mode default comes from conversion: true gives "CONVERSION" and false gives "PLAYBACK", so
 * "STRESS" appears only when passed explicitly. The last four parameters have defaults, so a
 * report without those fields can still be built.
 */
data class BenchmarkReport(
    val id: String, val recordedAt: Long, val maker: String, val model: String,
    val androidApi: Int, val version: String, val clipId: String, val clipSha256: String,
    val codec: String, val sourceWidth: Int, val sourceHeight: Int,
    val outputWidth: Int, val outputHeight: Int, val outputHz: Double,
    val conversion: Boolean, val durationMs: Long, val outcome: String,
    val cornersOn: BenchmarkModeMetrics, val cornersOff: BenchmarkModeMetrics,
    val blackIncidents: Int, val blackMaxMs: Long, val blackProbes: Int,
    val exports: Int, val exportedBytes: Long, val exportWallMs: Long,
    val mode: String = if (conversion) "CONVERSION" else "PLAYBACK",
    val conversionTests: List<BenchmarkConversionResult> = emptyList(),
    val stressSwitches: Int = 0,
    val videoDetails: BenchmarkVideoDetails = BenchmarkVideoDetails(),
    val memoryPeak: BenchmarkMemoryPeak = BenchmarkMemoryPeak()
) {
    fun toJson(): JSONObject {
        // schemaVersion is fixed at 1, the only value fromJson accepts. outcome is cut to 240
        // characters, the same cap fromJson enforces, so a written report can be read back.
        val report = JSONObject().put("schemaVersion", 1).put("id", id).put("recordedAt", recordedAt)
            .put("maker", maker).put("model", model).put("androidApi", androidApi)
            .put("version", version).put("clipId", clipId).put("clipSha256", clipSha256)
            .put("codec", codec).put("sourceWidth", sourceWidth).put("sourceHeight", sourceHeight)
            .put("outputWidth", outputWidth).put("outputHeight", outputHeight).put("outputHz", outputHz)
            .put("conversion", conversion).put("durationMs", durationMs).put("outcome", outcome.take(240))
            .put("cornersOn", cornersOn.toJson()).put("cornersOff", cornersOff.toJson())
            .put("blackIncidents", blackIncidents).put("blackMaxMs", blackMaxMs)
            .put("blackProbes", blackProbes).put("exports", exports)
            .put("exportedBytes", exportedBytes).put("exportWallMs", exportWallMs)
            .put("mode", mode)
            .put("stressSwitches", stressSwitches)
            .put("videoDetails", videoDetails.toJson())
            .put("memoryPeak", memoryPeak.toJson())
        val tests = JSONArray()
        // At most 40 cases are written, which matches the array limit in fromJson; with 45 cases
        // only the first 40 are saved.
        conversionTests.take(40).forEach { tests.put(it.toJson()) }
        return report.put("conversionTests", tests)
    }

    /**
     * durationMs is integer-divided, so 90_500 ms prints as "90s". The timestamp is formatted with
     * the default locale and time zone.
     */
    fun shortLabel() = "$maker $model | $clipId | ${durationMs / 1000}s | " +
        DateFormat.getDateTimeInstance().format(Date(recordedAt))

    fun summary(en: Boolean = false): String {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 59.94
        // prints as "59.9".
        fun fmt(d: Double) = String.format(Locale.US, "%.1f", d)
        val out = StringBuilder()
        out.append(if (en) "BENCHMARK REPORT\n" else "RAPORT BENCHMARKU\n")
        out.append(shortLabel()).append("\nAndroid API ").append(androidApi)
            .append(" | Mapping Box ").append(version).append("\n")
        // Mode picks the description line. Any mode other than CONVERSION or STRESS falls through
        // to plain playback.
        out.append(
            if (mode == "CONVERSION")
                if (en) "Conversion compatibility → MP4 H.264/AAC (without playback)"
                else "Zgodność konwersji → MP4 H.264/AAC (bez odtwarzania)"
            else if (mode == "STRESS")
                if (en) "Playback stress / endurance" else "Obciążenie / trwałość odtwarzania"
            else if (en) "Playback" else "Odtwarzanie"
        )
        out.append(" | ").append(codec).append(" | ")
            .append(sourceWidth).append("x").append(sourceHeight)
            .append(" | HDMI ").append(outputWidth).append("x")
            .append(outputHeight).append(" @").append(fmt(outputHz)).append(" Hz\n")
            .append(if (en) "Result: " else "Wynik: ")
            .append(outcome).append("\n").append(memoryPeak.describe(en))
        // Video details apply only to modes that actually play the clip, so they are omitted for
        // conversion.
        if (mode != "CONVERSION") out.append("\n").append(videoDetails.describe(en))
        if (mode == "CONVERSION") {
            // FAIL is derived as total minus passed; for example, 5 cases with 3 successful print
            // PASS 3 | FAIL 2.
            val passed = conversionTests.count { it.successful }
            out.append("\n").append(if (en) "Tested cases: " else "Próby: ")
                .append(conversionTests.size).append(" | PASS ").append(passed)
                .append(" | FAIL ").append(conversionTests.size - passed)
            if (conversionTests.isEmpty()) out.append(if (en) " | no completed cases" else " | brak zakończonych prób")
            conversionTests.forEach { out.append("\n\n").append(it.describe(en)) }
            out.append("\n")
                .append(if (en) "Encoder: H.264 / audio: AAC when supported. " else "Koder: H.264 / audio: AAC, jeśli dostępne. ")
                .append(if (en) "A file that cannot be decoded also cannot be converted on this box." else "Plik bez obsługi dekodowania nie zostanie przekonwertowany na tym boxie.")
            // The early return leaves out the corner metrics, black-image, export and SHA-256
            // lines for conversion reports.
            return out.toString()
        }
        if (mode == "STRESS") out.append("\nAutomatyczne przełączenia narożników: ").append(stressSwitches)
        // Pairing each flag with its metrics lets one loop print both blocks. Missing baseline,
        // final or temperature readings print as "n/d" instead of a number.
        listOf(true to cornersOn, false to cornersOff).forEach { (on, m) ->
            out.append("\nCorners ").append(if (on) "ON" else "OFF").append(": ")
                .append(m.elapsedMs / 1000).append(" s | ")
                .append(fmt(m.fps)).append(" FPS | przerwy >100ms ")
                .append(m.gaps).append(" (").append(fmt(m.gapsPerMinute)).append("/min) | próbki bez klatek ")
                .append(m.stalls).append("\n  FPS bazowe/końcowe ")
                .append(m.baselineFps?.let { fmt(it) } ?: "n/d").append("/")
                .append(m.lastFps?.let { fmt(it) } ?: "n/d").append(" | maks. spadek ")
                .append(fmt(m.worstDeclinePercent)).append("% | temp. bazowa/szczyt ")
                .append(m.initialTempC?.let { fmt(it) } ?: "n/d").append("/")
                .append(m.peakTempC?.let { fmt(it) } ?: "n/d").append("°C")
                .append(if (m.thermalSuspected) " | możliwe przegrzewanie" else "")
        }
        // blackMaxMs is truncated to whole seconds, so 1_900 ms shows as 1 s.
        out.append("\nPodejrzenie czarnego obrazu: ").append(blackIncidents)
            .append(" zdarzeń, najdłużej ").append(blackMaxMs / 1000).append(" s, ")
            .append(blackProbes).append(" próbek obrazu")
        // This block depends on the conversion flag, not on mode. Bytes are integer-divided into
        // MiB, so 5_000_000 bytes shows as 4 MB.
        if (conversion) {
            out.append("\nKonwersje: ").append(exports).append(" | ")
                .append(exportedBytes / 1048576).append(" MB | ").append(exportWallMs / 1000).append(" s")
        }
        // A blank hash prints a fallback word, so the line is never empty.
        out.append("\nSHA-256 próbki: ").append(clipSha256.ifBlank { "brak" })
        out.append("\nCzarne sceny mogą być zamierzone; spadek FPS z temperaturą nie dowodzi throttlingu.")
        return out.toString()
    }

    companion object {
        /**
         * Any failed check throws IllegalArgumentException from require. A missing or mistyped
         * required key throws JSONException from org.json. Input must be between 1 and 65_536
         * characters before parsing starts.
         */
        fun fromJson(raw: String): BenchmarkReport {
            require(raw.length in 1..65_536)
            val j = JSONObject(raw)
            require(j.getInt("schemaVersion") == 1) { "Nieobsługiwana wersja raportu" }
            // Reads a string field, rejecting overlong values and embedded NUL characters
            fun str(key: String, max: Int) = j.getString(key).also {
                require(it.length <= max && !it.contains('\u0000')) { "Błędne pole $key" }
            }
            val clipSha = str("clipSha256", 64)
            // The hash must be either empty or exactly 64 hex digits; mixed case is allowed.
            require(clipSha.isEmpty() || clipSha.matches(Regex("[0-9a-fA-F]{64}")))
            val id = str("id", 80)
            // The id cannot be empty and may contain only ASCII letters, digits and hyphens.
            require(id.matches(Regex("[a-zA-Z0-9-]{1,80}")))
            val recordedAt = j.getLong("recordedAt")
            // Negative timestamps are rejected, and so are values above the fixed upper bound.
            require(recordedAt in 0..4_102_444_800_000)
            val maker = str("maker", 80)
            val model = str("model", 100)
            val api = j.getInt("androidApi")
            require(api in 23..100)
            val version = str("version", 40)
            val clipId = str("clipId", 80)
            val codec = str("codec", 40)
            val sw = j.getInt("sourceWidth"); require(sw in 0..16_384)
            val sh = j.getInt("sourceHeight"); require(sh in 0..16_384)
            val ow = j.getInt("outputWidth"); require(ow in 0..16_384)
            val oh = j.getInt("outputHeight"); require(oh in 0..16_384)
            // The refresh rate must be a finite value from 0 to 240 inclusive.
            val hz = j.getDouble("outputHz"); require(hz.isFinite() && hz in 0.0..240.0)
            val conversion = j.getBoolean("conversion")
            val duration = j.getLong("durationMs"); require(duration in 0..86_400_000)
            val outcome = str("outcome", 240)
            val on = BenchmarkModeMetrics.fromJson(j.getJSONObject("cornersOn"))
            val off = BenchmarkModeMetrics.fromJson(j.getJSONObject("cornersOff"))
            val black = j.getInt("blackIncidents"); require(black in 0..86_400)
            val blackMax = j.getLong("blackMaxMs"); require(blackMax in 0..86_400_000)
            val probes = j.getInt("blackProbes"); require(probes in 0..86_400)
            val exports = j.getInt("exports"); require(exports in 0..86_400)
            // The upper bound is Long.MAX_VALUE, so this check rejects only negative byte counts.
            val bytes = j.getLong("exportedBytes"); require(bytes in 0..Long.MAX_VALUE)
            val wall = j.getLong("exportWallMs"); require(wall in 0..86_400_000)
            // Older reports without mode get the same derived default as the constructor. Any
            // value outside the three known modes is rejected.
            val mode = j.optString("mode", if (conversion) "CONVERSION" else "PLAYBACK")
            require(mode in setOf("PLAYBACK", "CONVERSION", "STRESS"))
            // A missing array yields an empty list. Arrays longer than 40 are rejected, and every
            // element must be a JSON object.
            val array = j.optJSONArray("conversionTests")
            val tests = if (array == null) emptyList() else {
                require(array.length() <= 40)
                List(array.length()) { BenchmarkConversionResult.fromJson(array.getJSONObject(it)) }
            }
            // A missing key reads as 0 and then passes the range check.
            val switches = j.optInt("stressSwitches", 0)
            require(switches in 0..86_400)
            // A missing object yields a default instance, so reports without these sections still
            // load.
            val details = j.optJSONObject("videoDetails")?.let { BenchmarkVideoDetails.fromJson(it) } ?: BenchmarkVideoDetails()
            val memoryPeak = j.optJSONObject("memoryPeak")?.let { BenchmarkMemoryPeak.fromJson(it) } ?: BenchmarkMemoryPeak()
            return BenchmarkReport(id, recordedAt, maker, model, api, version, clipId, clipSha,
                codec, sw, sh, ow, oh, hz, conversion, duration, outcome, on, off,
                black, blackMax, probes, exports, bytes, wall, mode, tests, switches, details, memoryPeak)
        }

        /**
         * Produces text only and never throws on a mismatch. A mismatch is reported inside the
         * returned string instead.
         */
        fun compare(base: BenchmarkReport, other: BenchmarkReport, en: Boolean = false): String {
            // Hz may differ by up to 1.0, so 59.94 against 60.0 counts as comparable but 50
            // against 60 does not. A blank base hash makes any pair incomparable.
            val comparable = base.mode == other.mode && base.clipId == other.clipId &&
                base.clipSha256.isNotBlank() && base.clipSha256 == other.clipSha256 &&
                base.conversion == other.conversion && base.outputWidth == other.outputWidth &&
                base.outputHeight == other.outputHeight && kotlin.math.abs(base.outputHz - other.outputHz) <= 1.0
            val out = StringBuilder()
            out.append(if (en) "DEVICE COMPARISON\n" else "PORÓWNANIE URZĄDZEŃ\n")
                .append("A: ").append(base.maker).append(" ").append(base.model).append("\n")
                .append("B: ").append(other.maker).append(" ").append(other.model).append("\n")
            // This branch runs before the comparable check, so two conversion reports are always
            // compared case by case, even when the clip or output settings differ.
            if (base.mode == "CONVERSION" && other.mode == "CONVERSION") {
                out.append("Zgodność konwersji / porównanie czasów tego samego pliku:\n")
                var same = 0
                fun fmt(value: Double) = String.format(Locale.US, "%.1f", value)
                // Each base case takes the first case in B with the same non-blank input hash and
                // label. Cases with no match are skipped and not counted.
                base.conversionTests.forEach { first ->
                    val second = other.conversionTests.firstOrNull {
                        it.inputSha256.isNotBlank() && it.inputSha256 == first.inputSha256 && it.label == first.label
                    } ?: return@forEach
                    same++
                    out.append(first.label).append(" · A ").append(if (first.successful) "PASS" else "FAIL")
                    // Times are shown only for PASS results; for example, 12_345 ms prints as
                    // "12.3 s".
                    if (first.successful) out.append(" ").append(fmt(first.elapsedMs / 1000.0)).append(" s")
                    out.append(" → B ").append(if (second.successful) "PASS" else "FAIL")
                    if (second.successful) out.append(" ").append(fmt(second.elapsedMs / 1000.0)).append(" s")
                    out.append("\n")
                }
                // With no matched cases, only the explanation line follows the header.
                if (same == 0) out.append("Brak identycznych SHA-256 materiału; nie porównujemy wyników.")
                return out.toString()
            }
            if (!comparable) {
                out.append("NIEPORÓWNYWALNE: wymagane identyczne SHA-256 próbki, tryb i parametry HDMI (rozmiar i Hz).")
                return out.toString()
            }
            fun modeLine(label: String, a: BenchmarkModeMetrics, b: BenchmarkModeMetrics): String {
                // Both reports need at least 30 s of data for that corner mode; otherwise only a
                // notice line is returned.
                if (a.elapsedMs < 30_000 || b.elapsedMs < 30_000) return "$label: potrzeba ≥30 s danych w obu raportach"
                // The change is measured relative to A: A 50 FPS and B 45 FPS gives -10.0%. If A
                // is below 1 FPS the change is shown as 0 instead of dividing by a near-zero
                // value.
                val fpsDelta = if (a.fps >= 1.0) (b.fps - a.fps) * 100.0 / a.fps else 0.0
                fun fmt(value: Double) = String.format(Locale.US, "%.1f", value)
                // A "+" sign is added for zero or positive changes; negative values already carry
                // their own sign.
                return "$label: FPS ${fmt(a.fps)} → ${fmt(b.fps)} (${if (fpsDelta >= 0) "+" else ""}${fmt(fpsDelta)}%) | " +
                    "przerwy/min ${fmt(a.gapsPerMinute)} → ${fmt(b.gapsPerMinute)} | " +
                    "spadek po rozgrzaniu ${fmt(a.worstDeclinePercent)}% → ${fmt(b.worstDeclinePercent)}%"
            }
            out.append(modeLine("Corners ON", base.cornersOn, other.cornersOn)).append("\n")
                .append(modeLine("Corners OFF", base.cornersOff, other.cornersOff)).append("\n")
                .append("Zdarzenia czarnego obrazu: ").append(base.blackIncidents)
                .append(" → ").append(other.blackIncidents)
                .append("\nInterpretacja: porównuj podobny czas testu, temperaturę otoczenia, zasilanie i firmware.")
            return out.toString()
        }
    }
}
