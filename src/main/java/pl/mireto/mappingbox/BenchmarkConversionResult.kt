/*
 * Holds the outcome of one benchmark conversion: input properties, timing, sizes, success flag and
 * error text, with nested video details and memory peak. toJson caps string fields at the same
 * lengths fromJson accepts. fromJson rebuilds a record only when every field passes its range
 * check. describe renders a multi-line summary in Polish by default, or in English when en is
 * true.
 */
package pl.mireto.mappingbox

import java.util.Locale
import org.json.JSONObject

data class BenchmarkConversionResult(
    val label: String,
    val container: String,
    val videoMime: String,
    val width: Int,
    val height: Int,
    val bitrateKbps: Long,
    val inputBytes: Long,
    val mediaDurationMs: Long,
    val successful: Boolean,
    val elapsedMs: Long,
    val outputBytes: Long,
    val error: String,
    val inputSha256: String = "",
    val videoDetails: BenchmarkVideoDetails = BenchmarkVideoDetails(),
    val memoryPeak: BenchmarkMemoryPeak = BenchmarkMemoryPeak(),
    val videoEncoderName: String = ""
) {

    /**
     * Media duration divided by conversion time, e.g. 60000 ms of media converted in 20000 ms
     * gives 3.0. Failed runs and a zero elapsedMs yield 0.0, which also avoids dividing by zero.
     */
    val realtimeSpeed: Double
        get() = if (successful && elapsedMs > 0) mediaDurationMs.toDouble() / elapsedMs else 0.0

    /**
     * Nested video details and memory peak are serialized by their own toJson.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("label", label.take(120))
        .put("container", container.take(16))
        .put("videoMime", videoMime.take(80))
        .put("width", width)
        .put("height", height)
        .put("bitrateKbps", bitrateKbps)
        .put("inputBytes", inputBytes)
        .put("mediaDurationMs", mediaDurationMs)
        .put("successful", successful)
        .put("elapsedMs", elapsedMs)
        .put("outputBytes", outputBytes)
        .put("error", error.take(320))
        .put("inputSha256", inputSha256)
        .put("videoDetails", videoDetails.toJson())
        .put("memoryPeak", memoryPeak.toJson())
        .put("videoEncoderName", videoEncoderName.take(120))

    /**
     * Output order: status and label, then format line, video details, optional encoder line,
     * memory peak, input size with duration, and finally the conversion outcome.
     */
    fun describe(en: Boolean = false): String = buildString {
        append(if (successful) "PASS" else "FAIL")
        append(" · ")
        append(label)
        append("\n")
        append(container.uppercase(Locale.ROOT))
        append(" · ")
        append(videoMime)
        if (width > 0 && height > 0) {
            append(" · ")
            append(width)
            append("x")
            append(height)
        }
        append(" · ")
        // Kilobits are divided by 1000.0, so 8500 kbps prints as "8.5 Mb/s". A zero or negative
        // bitrate prints a placeholder instead.
        append(if (bitrateKbps > 0) "${bitrateKbps / 1_000.0} Mb/s" else "bitrate n/d")
        append("\n")
        append(videoDetails.describe(en))
        if (videoEncoderName.isNotBlank()) {
            append("\n")
            append(if (en) "Video encoder: " else "Koder wyjściowy: ")
            append(videoEncoderName)
        }
        append("\n")
        append(memoryPeak.describe(en))
        append("\n")
        append(if (en) "Input: " else "Wejście: ")
        // Printed as an unformatted double, so 1572864 bytes shows as 1.5 and other sizes may show
        // many decimals.
        append(inputBytes / 1024.0 / 1024.0)
        append(" MiB · ")
        append(if (en) "Duration: " else "Długość: ")
        // Integer division truncates, so 59999 ms shows as 59 s.
        append(mediaDurationMs / 1_000)
        append(" s\n")
        append(if (en) "Conversion: " else "Konwersja: ")
        if (successful) {
            append(elapsedMs / 1_000.0)
            append(" s · ")
            // Locale.US keeps a decimal point whatever the device locale.
            append(String.format(Locale.US, "%.2f", realtimeSpeed))
            append("x realtime · ")
            // Integer division, so outputs under 1 MiB show as 0.
            append(outputBytes / 1_048_576)
            append(" MiB MP4 H.264/AAC")
        } else {
            // A blank error falls back to a generic not-supported message.
            append(error.ifBlank { if (en) "Not supported" else "Nieobsługiwany materiał" })
        }
    }

    companion object {
        /**
         * Missing or mistyped required fields make the JSON getters throw, and out-of-range values
         * make require throw. Either way no partial record is returned. Limits are 16384 pixels
         * per dimension, 1 GiB for byte counts and 24 hours for durations.
         */
        fun fromJson(o: JSONObject): BenchmarkConversionResult {
            // Reads a required string field, rejecting overlong values and embedded NUL characters.
            fun requireStr(name: String, maxLength: Int): String =
                o.getString(name).also {
                    require(it.length <= maxLength && !it.contains('\u0000'))
                }
            val label = requireStr("label", 120)
            val container = requireStr("container", 16)
            val videoMime = requireStr("videoMime", 80)
            val width = o.getInt("width").also { require(it in 0..16_384) }
            val height = o.getInt("height").also { require(it in 0..16_384) }
            val bitrateKbps = o.getLong("bitrateKbps").also { require(it in 0L..10_000_000L) }
            val inputBytes = o.getLong("inputBytes").also { require(it in 0L..1_073_741_824L) }
            val mediaDurationMs = o.getLong("mediaDurationMs").also { require(it in 0L..86_400_000L) }
            val successful = o.getBoolean("successful")
            val elapsedMs = o.getLong("elapsedMs").also { require(it in 0L..86_400_000L) }
            val outputBytes = o.getLong("outputBytes").also { require(it in 0L..1_073_741_824L) }
            val error = requireStr("error", 320)
            // Optional. Must be blank or exactly 64 hex digits, in either case.
            val inputSha256 = o.optString("inputSha256", "").also { require(it.isBlank() || it.matches(Regex("[0-9a-fA-F]{64}"))) }
            // An absent nested object becomes an empty default instance instead of failing.
            val videoDetails = o.optJSONObject("videoDetails")?.let { BenchmarkVideoDetails.fromJson(it) } ?: BenchmarkVideoDetails()
            val memoryPeak = o.optJSONObject("memoryPeak")?.let { BenchmarkMemoryPeak.fromJson(it) } ?: BenchmarkMemoryPeak()
            // Optional. Stricter than requireStr, it rejects every ISO control character, not only
            // NUL.
            val videoEncoderName = o.optString("videoEncoderName", "").also { value -> require(value.length <= 120 && value.all { !Character.isISOControl(it) }) }
            return BenchmarkConversionResult(
                label = label,
                container = container,
                videoMime = videoMime,
                width = width,
                height = height,
                bitrateKbps = bitrateKbps,
                inputBytes = inputBytes,
                mediaDurationMs = mediaDurationMs,
                successful = successful,
                elapsedMs = elapsedMs,
                outputBytes = outputBytes,
                error = error,
                inputSha256 = inputSha256,
                videoDetails = videoDetails,
                memoryPeak = memoryPeak,
                videoEncoderName = videoEncoderName
            )
        }
    }
}
