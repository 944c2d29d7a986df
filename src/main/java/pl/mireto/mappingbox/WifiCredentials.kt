/*
 * Holds one Wi-Fi network's SSID, password and security type, which defaults to "WPA".
 */
package pl.mireto.mappingbox

data class WifiCredentials(
    val ssid: String,
    val password: String,
    val security: String = "WPA"
)
