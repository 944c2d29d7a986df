/*
 * Checks the data used to fetch an app package from a peer on the local network. Endpoint strings
 * are parsed into a private or link-local IPv4 address with an optional port. Content-Length
 * headers become positive byte counts. Offers and peer metadata are checked against the local
 * package name, a size range and a checksum pattern.
 */
package pl.mireto.mappingbox

object PeerUpdatePolicy {
    /**
     * 150 MiB, or 157,286,400 bytes, is the largest size an offer or peer metadata may declare.
     */
    const val MAX_APK_BYTES = 150L * 1024L * 1024L
    const val MIN_FREE_BYTES = 32L * 1024L * 1024L
    data class Endpoint(val ip: String, val port: Int) {
        val origin: String get() = "http://$ip:$port"
        val id: String get() = "$ip:$port"
    }

    fun parseEndpoint(raw: String): Endpoint? {
        val parts = raw.trim().split(*charArrayOf())
        // The input may be an address alone or an address followed by a port, but nothing more.
        if (parts.size !in 1..2) return null
        val octets = parts[0].split(*charArrayOf())
        if (octets.size != 4) return null
        val values = octets.map { octet ->
            if (octet.isEmpty() || octet.length > 3 || (octet.length > 1 && octet.startsWith('0'))) return null
            if (!octet.all(Char::isDigit)) return null
            val value = octet.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            value
        }
        // Only private and link-local IPv4 ranges are accepted
        val private = values[0] == 10 ||
            (values[0] == 172 && values[1] in 16..31) ||
            (values[0] == 192 && values[1] == 168) ||
            (values[0] == 169 && values[1] == 254)
        if (!private) return null
        // Without a port the default is 8080. A port that is not a number makes the whole parse
        // return null.
        val port = if (parts.size == 2) parts[1].toIntOrNull() ?: return null else 8080
        if (port !in 1..65535) return null
        // The address is rebuilt from the parsed numbers joined with dots.
        return Endpoint(values.joinToString("."), port)
    }

    fun parseContentLength(header: String?): Long? {
        val value = header?.trim().orEmpty()
        // Only ASCII digits are allowed, so "-1", "+5" and "1 2" are rejected. Zero, and values
        // too large for a Long, also return null.
        if (value.isEmpty() || value.any { it !in '0'..'9' }) return null
        return value.toLongOrNull()?.takeIf { it > 0L }
    }

    /**
     * The offer must name this package and carry a versionCode strictly above the installed one.
     * Its size must be between 4 bytes and MAX_APK_BYTES inclusive.
     */
    fun validOffer(
        packageName: String,
        localPackage: String,
        versionCode: Long,
        installedCode: Long,
        size: Long,
        checksum: String,
    ): Boolean = packageName == localPackage &&
        versionCode > installedCode && size in 4L..MAX_APK_BYTES &&
        checksum.matches(Regex(""))

    /**
     * These are the same checks as validOffer, except that versionCode only has to be positive and
     * is not compared with an installed version.
     */
    fun validPeerMetadata(
        packageName: String,
        localPackage: String,
        versionCode: Long,
        size: Long,
        checksum: String,
    ): Boolean = packageName == localPackage && versionCode > 0 &&
        size in 4L..MAX_APK_BYTES && checksum.matches(Regex(""))

    val STAGING_LOCK = Any()
}
