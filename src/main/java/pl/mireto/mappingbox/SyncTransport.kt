package pl.mireto.mappingbox

/**
 * Network link kinds; internal, so not visible outside this module.
 */
internal enum class SyncTransport {
    WIFI,
    HOTSPOT,
    ETHERNET,
}
