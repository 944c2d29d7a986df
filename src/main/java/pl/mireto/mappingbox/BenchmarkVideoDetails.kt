/*
 * Holds the video traits recorded for one benchmark run (profile, bit depth, dynamic range, color
 * and decoder), each paired with a string saying how it was learned. toJson writes every field
 * under its own key. fromJson reads the same keys back and rejects unexpected values. describe
 * turns the fields into a three-line summary in Polish or English.
 */
package pl.mireto.mappingbox

import org.json.JSONObject

data class BenchmarkVideoDetails(
    val profile: String = "unknown",
    val bitDepth: Int? = null,
    val bitDepthEvidence: String = "unknown",
    val dynamicRange: String = "unknown",
    val colorTransfer: String = "unknown",
    val colorStandard: String = "unknown",
    val decoderName: String = "",
    val decoderType: String = "unknown",
    val decoderEvidence: String = "unknown",
) {
    /**
     * A null bit depth is written as JSONObject.NULL, so fromJson's isNull check reads it back as
     * null.
     */
    fun toJson() = JSONObject()
        .put("profile", profile)
        .put("bitDepth", bitDepth ?: JSONObject.NULL)
        .put("bitDepthEvidence", bitDepthEvidence)
        .put("dynamicRange", dynamicRange)
        .put("colorTransfer", colorTransfer)
        .put("colorStandard", colorStandard)
        .put("decoderName", decoderName)
        .put("decoderType", decoderType)
        .put("decoderEvidence", decoderEvidence)

    fun describe(en: Boolean = false): String {
        val out = StringBuilder()
        out.append(if (en) "Profile: " else "Profil: ").append(profile)
        // A null depth prints "bit depth n/d", while 10 prints "10-bit".
        out.append(" | ").append(bitDepth?.let { "$it-bit" } ?: "bit depth n/d")
        // The note is added only when a depth is known and it was inferred from the profile.
        if (bitDepth != null && bitDepthEvidence == "profile") out.append(if (en) " (from profile)" else " (z profilu)")
        out.append(" | ").append(dynamicRange.uppercase())
        out.append("\n").append(if (en) "Color: " else "Kolor: ").append(colorStandard).append(" / ").append(colorTransfer)
        // "actual" and "candidate" get their own wording; any other evidence, including "unknown",
        // reads as not detected.
        out.append("\n").append(if (en) "Decoder: " else "Dekoder: ")
            .append(decoderName.ifBlank { "n/d" }).append(" [").append(decoderType).append("] · ")
            .append(
                when (decoderEvidence) {
                    "actual" -> if (en) "used by converter" else "użyty w konwersji"
                    "candidate" -> if (en) "compatible candidate; not confirmed used" else "zgodny kandydat, niepotwierdzone użycie"
                    else -> if (en) "not detected" else "nie wykryto"
                }
            )
        return out.toString()
    }

    companion object {
        fun fromJson(o: JSONObject): BenchmarkVideoDetails {
            // Reads a bounded, control-character-free text field
            fun txt(key: String, max: Int): String = o.optString(key, "unknown").also {
                require(it.length <= max && it.none(Char::isISOControl))
            }
            val profile = txt("profile", 80)
            // isNull is true for both a missing key and JSON null. A present depth outside 6..16
            // is rejected.
            val bitDepth = if (o.isNull("bitDepth")) null else o.getInt("bitDepth").also { require(it in 6..16) }
            val evidence = txt("bitDepthEvidence", 32).also { require(it in setOf("unknown", "metadata", "profile")) }
            val range = txt("dynamicRange", 24).also { require(it in setOf("unknown", "SDR", "HDR10/PQ", "HLG", "HDR (metadata)")) }
            val transfer = txt("colorTransfer", 40)
            val standard = txt("colorStandard", 40)
            // Unlike txt, a missing name defaults to empty, matching the constructor default and
            // describe's "n/d".
            val decoder = o.optString("decoderName", "").also { require(it.length <= 120 && it.none(Char::isISOControl)) }
            val type = txt("decoderType", 20).also { require(it in setOf("unknown", "hardware", "software")) }
            val decoderEvidence = txt("decoderEvidence", 20).also { require(it in setOf("unknown", "actual", "candidate")) }
            return BenchmarkVideoDetails(profile, bitDepth, evidence, range, transfer, standard, decoder, type, decoderEvidence)
        }
    }
}
