/*
 * Validates network URLs and the JSON manifest behind an online app update offer. parseManifest
 * first checks the schema and product. It passes the package, version code, size and hash checks
 * to PeerUpdatePolicy.validPeerMetadata, then checks the version name and the APK URL. Only if
 * every check passes does it build an Offer, and any failure yields null.
 */
package pl.mireto.mappingbox

import java.net.URI

import org.json.JSONObject

object OnlineUpdatePolicy {
    const val DEFAULT_MANIFEST_URL =
        "https://updates.example/update.json"

    data class Offer(
        val versionName: String,
        val versionCode: Long,
        val packageName: String,
        val apkBytes: Long,
        val sha256: String,
        val apkUrl: String,
        val notes: String
    )

    fun resolveManifestUrl(saved: String?): String =
        (saved ?: DEFAULT_MANIFEST_URL)

    fun isHttpsUrl(raw: String): Boolean {
        if (raw.length !in 12..2048 || raw.any(Char::isWhitespace)) return false
        val uri = runCatching { URI(raw) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        /**
         * Rejects all-numeric hosts such as 10.0.0.1. The final regex also needs at least one dot
         * and allows no brackets, so IPv6 literals fail as well.
         */
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            (uri.port == -1 || uri.port == 443) &&
            !uri.rawPath.isNullOrBlank() &&
            !host.all { it.isDigit() || it == '.' } &&
            !host.endsWith(".local") &&
            !host.endsWith(".internal") &&
            host != "localhost" &&
            host.matches(Regex("[a-z0-9-]+(\\.[a-z0-9-]+)+"))
    }

    /**
     * A manifest URL must also have a path ending in .json.
     */
    fun isManifestUrl(raw: String): Boolean =
        isHttpsUrl(raw) &&
            runCatching { URI(raw).path.endsWith(".json") }.getOrDefault(false)

    fun parseManifest(raw: String, localPackage: String): Offer? {
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // Any other schema or product value, or a missing one, yields null.
        if (json.optInt("schema", -1) != 1 ||
            json.optString("product") != "AndroidMappingBox"
        ) return null

        val packageName = json.optString("packageName")
        val versionCode = json.optLong("versionCode", -1L)
        val apkBytes = json.optLong("apkBytes", -1L)
        // Lowercased first, so the hash is checked and stored in lower case.
        val sha256 = json.optString("sha256").lowercase()
        if (!PeerUpdatePolicy.validPeerMetadata(
                packageName, localPackage, versionCode, apkBytes, sha256
            )
        ) return null

        val versionName = json.optString("versionName").trim()
        // The trimmed name must be 1 to 80 characters long with no control characters.
        if (versionName.isEmpty() || versionName.length > 80 ||
            versionName.any(Char::isISOControl)
        ) return null
        val apkUrl = json.optString("apkUrl")
        if (!isHttpsUrl(apkUrl)) return null
        // Notes are optional; long notes are cut to 1000 characters rather than rejected.
        val notes = json.optString("notes").take(1_000)
        return Offer(
            versionName, versionCode, packageName, apkBytes, sha256, apkUrl, notes
        )
    }
}
