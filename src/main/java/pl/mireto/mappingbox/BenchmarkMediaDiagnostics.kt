/*
 * Turns a MediaFormat into a BenchmarkVideoDetails of readable labels: inspect reads the mime,
 * profile, declared bit depth, color transfer, color standard and HDR static info flag, then
 * passes each through the label helpers. Every read of the format is wrapped, so a missing or
 * mistyped key yields null, "unknown" or an empty decoder name instead of an exception. The
 * decoder found by inspect is only a candidate from the regular codec list. withActualDecoder
 * later swaps in the name of the codec really used and marks it "actual".
 */
package pl.mireto.mappingbox

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

/** Read-only MediaFormat probe used by local benchmark diagnostics. */
object BenchmarkMediaDiagnostics {
    /**
     * Returns null both when the key is absent and when getInteger throws, for example for a value
     * stored under another type, so callers treat the two cases alike.
     */
    private fun MediaFormat.intValue(key: String): Int? = runCatching {
        if (containsKey(key)) getInteger(key) else null
    }.getOrNull()

    /**
     * Lowercases the mime first, so "VIDEO/HEVC" still takes the HEVC branch; an unlisted code n
     * keeps its number, giving "HEVC profile n".
     */
    internal fun profileLabel(mime: String, profile: Int?): String =
        when (mime.lowercase()) {
            MediaFormat.MIMETYPE_VIDEO_HEVC -> when (profile) {
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain -> "HEVC Main"
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 -> "HEVC Main10"
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 -> "HEVC Main10 HDR10"
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus -> "HEVC Main10 HDR10+"
                null -> "unknown"
                else -> "HEVC profile $profile"
            }
            MediaFormat.MIMETYPE_VIDEO_AVC -> when (profile) {
                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline -> "H.264 Baseline"
                MediaCodecInfo.CodecProfileLevel.AVCProfileMain -> "H.264 Main"
                MediaCodecInfo.CodecProfileLevel.AVCProfileExtended -> "H.264 Extended"
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh -> "H.264 High"
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10 -> "H.264 High10"
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422 -> "H.264 High422"
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444 -> "H.264 High444"
                null -> "unknown"
                else -> "H.264 profile $profile"
            }
            "video/av1", MediaFormat.MIMETYPE_VIDEO_AV1 -> profile?.let { "AV1 profile $it" } ?: "unknown"
            MediaFormat.MIMETYPE_VIDEO_VP9 -> when (profile) {
                MediaCodecInfo.CodecProfileLevel.VP9Profile0 -> "VP9 Profile 0"
                MediaCodecInfo.CodecProfileLevel.VP9Profile1 -> "VP9 Profile 1"
                MediaCodecInfo.CodecProfileLevel.VP9Profile2 -> "VP9 Profile 2"
                MediaCodecInfo.CodecProfileLevel.VP9Profile3 -> "VP9 Profile 3"
                null -> "unknown"
                else -> "VP9 profile $profile"
            }
            else -> profile?.let { "profile $it" } ?: "unknown"
        }

    internal fun bitDepth(
        mime: String,
        profile: Int?,
        declared: Int?,
    ): Pair<Int?, String> {
        // The declared value wins only inside 6..16; a value such as 0 or 32 is ignored and the
        // depth is inferred from the profile instead.
        if (declared != null && declared in 6..16) return declared to "metadata"
        // Only the HEVC Main10 family and AVC High10 infer a depth, 10; nothing else is inferred,
        // not even 8 bits for a Main profile.
        val inferred = when {
            mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true) &&
                profile in setOf(
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus,
                ) -> 10
            mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) &&
                profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10 -> 10
            else -> null
        }
        // The second element names the evidence; HEVC Main10 with no declared depth gives (10,
        // "profile").
        return inferred to if (inferred != null) "profile" else "unknown"
    }

    /**
     * The transfer code decides first, and the static HDR flag labels the range only when the
     * transfer is absent or unlisted, so HLG plus static info still gives "HLG".
     */
    internal fun range(
        transfer: Int?,
        hdrStatic: Boolean,
    ): String = when {
        transfer == MediaFormat.COLOR_TRANSFER_ST2084 -> "HDR10/PQ"
        transfer == MediaFormat.COLOR_TRANSFER_HLG -> "HLG"
        transfer == MediaFormat.COLOR_TRANSFER_SDR_VIDEO -> "SDR"
        hdrStatic -> "HDR (metadata)"
        else -> "unknown"
    }

    /**
     * Unlisted codes keep their raw value here, whereas range reports them as "unknown".
     */
    private fun transferName(value: Int?): String = when (value) {
        MediaFormat.COLOR_TRANSFER_SDR_VIDEO -> "SDR"
        MediaFormat.COLOR_TRANSFER_ST2084 -> "ST2084/PQ"
        MediaFormat.COLOR_TRANSFER_HLG -> "HLG"
        null -> "unknown"
        else -> "code $value"
    }

    private fun standardName(value: Int?): String = when (value) {
        MediaFormat.COLOR_STANDARD_BT601_PAL -> "BT601 PAL"
        MediaFormat.COLOR_STANDARD_BT601_NTSC -> "BT601 NTSC"
        MediaFormat.COLOR_STANDARD_BT709 -> "BT709"
        MediaFormat.COLOR_STANDARD_BT2020 -> "BT2020"
        null -> "unknown"
        else -> "code $value"
    }

    fun inspect(format: MediaFormat): BenchmarkVideoDetails {
        // A missing mime becomes empty, which falls through to the generic branches of the
        // helpers.
        val mime = runCatching { format.getString(MediaFormat.KEY_MIME) }.getOrNull().orEmpty()
        val profile = format.intValue(MediaFormat.KEY_PROFILE)
        val depth = bitDepth(mime, profile, format.intValue("bit-depth"))
        val transfer = format.intValue(MediaFormat.KEY_COLOR_TRANSFER)
        val standard = format.intValue(MediaFormat.KEY_COLOR_STANDARD)
        val hdrStatic = runCatching { format.containsKey(MediaFormat.KEY_HDR_STATIC_INFO) }
            .getOrDefault(false)
        // Any exception or null result leaves an empty name, which later maps to "unknown" for
        // both decoder type and evidence.
        val decoder = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) ?: ""
        }.getOrElse {
            ""
        }
        // The stored decoder name is cut to 120 characters.
        return BenchmarkVideoDetails(
            profile = profileLabel(mime, profile),
            bitDepth = depth.first,
            bitDepthEvidence = depth.second,
            dynamicRange = range(transfer, hdrStatic),
            colorTransfer = transferName(transfer),
            colorStandard = standardName(standard),
            decoderName = decoder.take(120),
            decoderType = decoderKind(decoder),
            decoderEvidence = if (decoder.isBlank()) "unknown" else "candidate",
        )
    }

    /**
     * A null or blank name leaves details untouched, so the candidate is never erased; otherwise
     * name, kind and evidence are all replaced.
     */
    fun withActualDecoder(
        details: BenchmarkVideoDetails,
        name: String?,
    ): BenchmarkVideoDetails =
        if (name.isNullOrBlank()) details else details.copy(
            decoderName = name.take(120),
            decoderType = decoderKind(name.take(120)),
            decoderEvidence = "actual",
        )

    /**
     * Searches all codecs, not just regular ones, for a non-encoder with the same name ignoring
     * case; a missing match or a failed lookup gives "unknown".
     */
    private fun decoderKind(name: String): String {
        if (name.isBlank()) return "unknown"
        // The hardware and software-only flags read below are only queried on API 29 and above.
        if (Build.VERSION.SDK_INT < 29) return "unknown"
        val info = runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS)
                .codecInfos
                .firstOrNull { !it.isEncoder && it.name.equals(name, ignoreCase = true) }
        }.getOrNull() ?: return "unknown"
        // A codec that is neither hardware-accelerated nor software-only stays "unknown".
        return when {
            info.isHardwareAccelerated -> "hardware"
            info.isSoftwareOnly -> "software"
            else -> "unknown"
        }
    }
}
