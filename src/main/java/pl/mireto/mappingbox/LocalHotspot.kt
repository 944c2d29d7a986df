/*
 * Starts and stops an Android local-only hotspot and keeps a one-line status message for the UI.
 * The requesting flag and the held reservation together block a second request and let stop cancel
 * one still pending. Every change goes through report, which stores the Polish message and passes
 * it to onChange; status(lang) translates the stored text on demand.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper

class LocalHotspot(
    private val context: Context,
    private val onChange: (String) -> Unit,
) {
    /**
     * Non-null only while a hotspot runs; closing it is what ends the hotspot.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    /**
     * True from sending a request until a callback arrives or stop is called.
     */
    private var requesting = false
    var status = "Hotspot nieuruchomiony."
        private set

    /**
     * Works by matching the stored Polish text: fixed messages map one to one, while messages
     * carrying details (SSID, password, failure code, exception text) are matched by prefix and
     * only their fixed phrases are replaced; unmatched text is returned as is.
     */
    fun status(lang: String = "pl"): String =
        if (I18n.normalize(lang) == "en") {
            when {
                status == "Hotspot nieuruchomiony." -> "Hotspot not running."
                status == "Hotspot wymaga Androida 8+." -> "Hotspot requires Android 8+."
                status == "Brak zgody na Wi-Fi / lokalizację." -> "Missing Wi-Fi / location permission."
                status == "Uruchamianie lokalnego hotspotu…" -> "Starting local hotspot…"
                status.startsWith("Hotspot działa.") ->
                    status.replace("Hotspot działa.", "Hotspot running.")
                        .replace("Hasło:", "Password:")
                        .replace("Sieć bez internetu.", "Local network without internet.")
                status == "System zatrzymał hotspot." -> "System stopped the hotspot."
                status.startsWith("Hotspot nie działa") ->
                    status.replace("Hotspot nie działa", "Hotspot failed")
                        .replace("Sprawdź Wi-Fi, lokalizację i firmware.", "Check Wi-Fi, location and firmware.")
                status.startsWith("Błąd hotspotu:") ->
                    status.replace("Błąd hotspotu:", "Hotspot error:")
                status == "Hotspot wyłączony." -> "Hotspot stopped."
                else -> status
            }
        } else status

    /**
     * API 33 and later guard local-only hotspots with the nearby Wi-Fi permission, older releases
     * with fine location.
     */
    fun permission(): String =
        if (Build.VERSION.SDK_INT >= 33) android.Manifest.permission.NEARBY_WIFI_DEVICES
        else android.Manifest.permission.ACCESS_FINE_LOCATION

    fun start() {
        if (Build.VERSION.SDK_INT < 26) { report("Hotspot wymaga Androida 8+."); return }
        if (context.checkSelfPermission(permission()) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            report("Brak zgody na Wi-Fi / lokalizację."); return
        }
        // Placed after the permission test, so a repeated start while running or pending returns
        // without changing the status.
        if (reservation != null || requesting) return
        requesting = true; report("Uruchamianie lokalnego hotspotu…")
        try {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifi.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(active: WifiManager.LocalOnlyHotspotReservation) {
                    // A hotspot that starts after stop was called is closed at once.
                    if (!requesting) { active.close(); return }
                    requesting = false; reservation = active
                    // Older releases use the Wi-Fi configuration, which may be null, so its fields
                    // fall back to "brak".
                    val details = if (Build.VERSION.SDK_INT >= 30) { val c: SoftApConfiguration = active.softApConfiguration; "SSID: ${c.ssid} | Hasło: ${c.passphrase}" }
                    else { val c: WifiConfiguration? = active.wifiConfiguration; "SSID: ${c?.SSID ?: "brak"} | Hasło: ${c?.preSharedKey ?: "brak"}" }
                    report("Hotspot działa. $details. Sieć bez internetu.")
                }
                override fun onStopped() { requesting = false; reservation = null; report("System zatrzymał hotspot.") }
                override fun onFailed(reason: Int) { requesting = false; reservation = null; report("Hotspot nie działa (kod $reason). Sprawdź Wi-Fi, lokalizację i firmware.") }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) { requesting = false; report("Błąd hotspotu: ${e.localizedMessage ?: e.javaClass.simpleName}") }
    }

    /**
     * Clearing requesting first makes a still-pending onStarted close its reservation instead of
     * keeping it.
     */
    fun stop() { requesting = false; if (Build.VERSION.SDK_INT >= 26) reservation?.close(); reservation = null; report("Hotspot wyłączony.") }
    private fun report(message: String) { status = message; onChange(message) }
}
