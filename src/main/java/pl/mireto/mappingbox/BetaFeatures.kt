/*
 * Pure helpers for beta display settings: picking two distinct videos from a single source,
 * validating and labelling background colours, cleaning an mDNS host name and deriving fallback
 * names, clamping and cycling percentage settings, and storing geometry corner presets. Most
 * numeric settings share one pattern: normalize clamps to the range, adjust clamps before and
 * after adding a delta, and next cycles through a fixed step list. The object holds only constants
 * and stateless functions. It relies on I18n for wording, BgPreset for named colours and
 * ProjectiveWarp to check corner arrays.
 */
package pl.mireto.mappingbox

import java.security.MessageDigest
import java.util.Locale

object BetaFeatures {
    const val DUAL_VIDEO_PREF_KEY = "beta_dual_video_enabled"

    const val DUAL_VIDEO_REQUIREMENT_MSG = "Wymagane co najmniej 2 filmy w pamięci/USB"

    fun dualVideoRequirementMsg(lang: String = ""): String =
        if (I18n.normalize(lang) == "") "At least 2 videos in storage/USB required"
        else DUAL_VIDEO_REQUIREMENT_MSG

    data class DualVideoSelection<T>(
        val sourceLabel: String,
        val first: T,
        val second: T,
    )

    // Dual wybiera dwa RÓŻNE utwory ze spójnego źródła: najpierw USB (jeśli dostępne),
    // a dopiero potem pamięć wewnętrzna.
    fun <T> selectDualVideoPair(
        usbVideos: List<T>,
        localVideos: List<T>,
        hasUsbConfigured: Boolean,
        isDistinct: (T, T) -> Boolean = { first, second -> first != second },
    ): DualVideoSelection<T>? {
        // USB is tried only when configured with two or more entries. If every later USB entry
        // equals the first, selection falls through to local storage rather than mixing sources,
        // e.g. usb [A, A, B] gives (A, B) but usb [A, A] moves on to local.
        if (hasUsbConfigured && usbVideos.size >= 2) {
            val first = usbVideos[0]
            // Only the first item is compared, so the pair is the first item plus the earliest
            // later item that isDistinct accepts.
            val second = usbVideos.drop(1).firstOrNull { isDistinct(first, it) }
            if (second != null) return DualVideoSelection("USB", first, second)
        }
        if (localVideos.size >= 2) {
            val first = localVideos[0]
            val second = localVideos.drop(1).firstOrNull { isDistinct(first, it) }
            if (second != null) return DualVideoSelection("", first, second)
        }
        return null
    }

    // Miękka krawędź: 0..25%.

    val SOFT_EDGE_STEPS = listOf(0, 5, 10, 15)
    const val SOFT_EDGE_MIN = 0
    const val SOFT_EDGE_MAX = 25

    // ── Dopracowanie ekranu ───────────────────────────────────────────

    const val DEFAULT_BG_COLOR = ""
    private val HEX_COLOR_REGEX = Regex("")

    /**
     * Null or non-matching input gives null. A match has one leading '#' removed and re-added and
     * is uppercased, so exactly one '#' leads the result.
     */
    fun normalizeHexColor(raw: String?): String? {
        val value = raw?.trim() ?: return null
        if (!HEX_COLOR_REGEX.matches(value)) return null
        return "#${value.removePrefix("#").uppercase()}"
    }

    fun parseHexRgbFloats(hex: String?): FloatArray {
        // Invalid input yields black. Otherwise each two-character pair after '#' is divided by
        // 255, e.g. "#FF8000" gives about 1.0, 0.502 and 0.0.
        val normalized = normalizeHexColor(hex) ?: return floatArrayOf(0f, 0f, 0f)
        return floatArrayOf(
            normalized.substring(1, 3).toInt(16) / 255f,
            normalized.substring(3, 5).toInt(16) / 255f,
            normalized.substring(5, 7).toInt(16) / 255f,
        )
    }

    fun bgColorLabel(hex: String?, lang: String = ""): String {
        // An invalid colour is replaced by DEFAULT_BG_COLOR. A BgPreset match shows the preset's
        // localized name, and any other colour gets a language-dependent custom word; the hex is
        // appended in parentheses.
        val normalized = normalizeHexColor(hex) ?: DEFAULT_BG_COLOR
        val name = when {
            BgPreset.fromHex(normalized) != null -> I18n.bgPresetLabel(normalized, lang)
            I18n.normalize(lang) == "" -> "Custom"
            else -> "Własny"
        }
        return "$name ($normalized)"
    }

    fun nextBgHex(currentHex: String?): String =
        (BgPreset.fromHex(currentHex)?.next() ?: BgPreset.WARM_AMBER).hex

    // ── Lokalna nazwa Androida mDNS ───────────────────────────────────

    fun sanitizeMdnsHost(raw: String?): String {
        val cleaned = raw?.trim()?.lowercase().orEmpty()
        if (cleaned.isEmpty() || cleaned == "off" || cleaned == "" || cleaned == "") return ""
        val withoutScheme = cleaned
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore('/')
            .substringBefore(':')
            .removeSuffix(".")
            .removeSuffix(".local")
        val hyphened = withoutScheme
            .replace(Regex(""), "-")
            .replace(Regex("-+"), "-")
            .trim(*charArrayOf())
        // 63 characters is the DNS label length limit.
        return hyphened.take(63).trimEnd(*charArrayOf())
    }

    fun mdnsLabel(host: String?, lang: String = ""): String {
        val clean = sanitizeMdnsHost(host)
        val disabled = if (I18n.normalize(lang) == "") "Disabled" else ""
        // An empty cleaned host means mDNS is off, so the disabled text is shown instead of a
        // name.
        return if (clean.isEmpty()) disabled else "$clean.local"
    }

    fun mdnsUrl(host: String?, port: Int = 8080): String {
        val clean = sanitizeMdnsHost(host)
        // A non-positive port falls back to 8080, and a disabled host gives no URL.
        return if (clean.isEmpty()) "" else "http://$clean.local:${port.takeIf { it > 0 } ?: 8080}"
    }

    fun nextCollisionFallbackHost(currentHost: String?): String? {
        val clean = sanitizeMdnsHost(currentHost)
        // A disabled host has no fallback.
        if (clean.isEmpty()) return null
        val numbered = Regex("").matchEntire(clean)
        if (numbered != null) {
            val base = numbered.groupValues[1]
            val next = numbered.groupValues[2].toInt() + 1
            // Numbering stops after 9, so repeated collisions end with null rather than growing
            // forever.
            if (next > 9) return null
            return "$base$next".takeIf { it.length <= 63 }
        }
        // An unnumbered host gets "2" appended, e.g. "box" becomes "box2". A result over the
        // 63-character label limit gives null.
        return "${clean}2".takeIf { it.length <= 63 }
    }

    fun hardwareAliasHost(seed: String?): String {
        // The same trimmed seed always hashes to the same alias; if SHA-256 cannot be obtained,
        // fixed bytes are used instead.
        val digest = try {
            MessageDigest.getInstance("SHA-256").digest((seed?.trim().orEmpty()).toByteArray())
        } catch (e: Exception) {
            byteArrayOf(0x4A.toByte(), 0x9C.toByte())
        }
        // The first two digest bytes become four lowercase hex digits after "box-".
        val firstByte = digest[0].toInt() and 0xff
        val secondByte = digest[1].toInt() and 0xff
        return "box-%02x%02x".format(Locale.ROOT, firstByte, secondByte)
    }

    fun normalizeSoftEdge(percent: Int): Int =
        percent.coerceIn(SOFT_EDGE_MIN, SOFT_EDGE_MAX)

    /**
     * Normalizing first keeps an out-of-range stored value from skewing the step, e.g. (40, -5)
     * gives 25 - 5 = 20.
     */
    fun adjustSoftEdge(percent: Int, delta: Int): Int =
        (normalizeSoftEdge(percent) + delta).coerceIn(SOFT_EDGE_MIN, SOFT_EDGE_MAX)

    fun nextSoftEdge(percent: Int): Int {
        val normalized = normalizeSoftEdge(percent)
        val index = SOFT_EDGE_STEPS.indexOf(normalized)
        // Values off the step list, such as 7 or 25, restart at 0, and 15 wraps back to 0.
        return if (index >= 0) SOFT_EDGE_STEPS[(index + 1) % SOFT_EDGE_STEPS.size] else SOFT_EDGE_STEPS[0]
    }

    // ── Szablon korekcji geometrii ────────────────────────────────────

    const val PRESET_COUNT = 3

    /**
     * Invalid corner sets are not saved.
     */
    fun encodePreset(corners: FloatArray): String? =
        if (ProjectiveWarp.isValid(corners)) corners.joinToString(",") else null

    fun decodePreset(raw: String?): FloatArray? {
        if (raw.isNullOrBlank()) return null
        // Unparseable entries are dropped before the count check, so nine fields with one bad
        // value still give eight floats and pass.
        val values = raw.split(',').mapNotNull { it.trim().toFloatOrNull() }
        if (values.size != 8) return null
        val corners = values.toFloatArray()
        return corners.takeIf { ProjectiveWarp.isValid(it) }
    }

    fun presetPrefKey(slot: Int): String? =
        "beta_preset_$slot".takeIf { slot in 1..PRESET_COUNT }

    fun formatTimeMmSs(ms: Long): String {
        // Non-positive times show zero. The sub-second remainder is truncated and minutes are not
        // capped, e.g. 3_725_000 ms gives 62 minutes and 5 seconds.
        if (ms <= 0L) return "00:00"
        val totalSeconds = ms / 1000L
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "".format(Locale.ROOT, minutes, seconds)
    }

    // Jasność i kontrast: zakres ±50%.
    const val BRIGHTNESS_MIN = -50
    const val BRIGHTNESS_MAX = 50
    val BRIGHTNESS_STEPS = listOf(-20, -10, 0, 10, 20)

    fun normalizeBrightness(percent: Int): Int =
        percent.coerceIn(BRIGHTNESS_MIN, BRIGHTNESS_MAX)

    fun adjustBrightness(percent: Int, delta: Int): Int =
        (normalizeBrightness(percent) + delta).coerceIn(BRIGHTNESS_MIN, BRIGHTNESS_MAX)

    fun nextBrightness(percent: Int): Int {
        val normalized = normalizeBrightness(percent)
        val index = BRIGHTNESS_STEPS.indexOf(normalized)
        // Unlike soft edge, off-step values jump to the neutral 0, and 20 wraps to -20.
        return if (index >= 0) BRIGHTNESS_STEPS[(index + 1) % BRIGHTNESS_STEPS.size] else 0
    }

    fun brightnessLabel(percent: Int): String {
        val value = normalizeBrightness(percent)
        // Only positive values get "+", e.g. 10 gives "+10%" and 80 clamps to "+50%".
        return "${if (value > 0) "+" else ""}$value%"
    }

    const val CONTRAST_MIN = -50
    const val CONTRAST_MAX = 50
    val CONTRAST_STEPS = listOf(-20, -10, 0, 10, 20)

    fun normalizeContrast(percent: Int): Int =
        percent.coerceIn(CONTRAST_MIN, CONTRAST_MAX)

    fun adjustContrast(percent: Int, delta: Int): Int =
        (normalizeContrast(percent) + delta).coerceIn(CONTRAST_MIN, CONTRAST_MAX)

    fun nextContrast(percent: Int): Int {
        val normalized = normalizeContrast(percent)
        val index = CONTRAST_STEPS.indexOf(normalized)
        // Same cycle as brightness: off-step values go to 0 and 20 wraps to -20.
        return if (index >= 0) CONTRAST_STEPS[(index + 1) % CONTRAST_STEPS.size] else 0
    }

    fun contrastLabel(percent: Int): String {
        val value = normalizeContrast(percent)
        return "${if (value > 0) "+" else ""}$value%"
    }

    /**
     * Maps the ±50 range to a multiplier: -50 gives 0.5, 0 gives 1.0 and 50 gives 1.5.
     */
    fun contrastScale(percent: Int): Float =
        1f + normalizeContrast(percent) / 100f

    val BG_HALO_STEPS = listOf(0, 15, 30, 50)

    fun normalizeBgHalo(percent: Int): Int =
        if (percent in BG_HALO_STEPS) percent else 0

    fun nextBgHalo(percent: Int): Int {
        val current = normalizeBgHalo(percent)
        // 50 wraps back to 0.
        return BG_HALO_STEPS[(BG_HALO_STEPS.indexOf(current) + 1) % BG_HALO_STEPS.size]
    }
}
