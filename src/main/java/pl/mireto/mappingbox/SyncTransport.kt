package pl.mireto.mappingbox

/**
 * Network link kinds.
 */
enum class SyncTransport {
    WIFI,
    HOTSPOT,
    ETHERNET,
}
