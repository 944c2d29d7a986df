/*
 * Converts Wi-Fi credentials to and from text. toQrString escapes the SSID and password into a
 * WIFI: payload. parse accepts that payload, labelled key=value lines, or bare SSID and password
 * lines, and hands WIFI: input to parseQr, which undoes the same backslash escaping.
 */
package pl.mireto.mappingbox

/**
 * Format WIFI:
 * WIFI:T:WPA;S:nazwa-sieci;P:haslo;;
 *
 * Funkcje:
 *  - toQrString() — generuje QR ze SSID/hasłem
 *  - parse()      — akceptuje ZARÓWNO QR jak i zwykły tekst
 */
object WifiSetupHelper {

    fun toQrString(ssid: String, password: String, security: String = "WPA"): String {
        // When security is blank it becomes "nopass" for an empty password, otherwise "WPA". The
        // type itself is not escaped.
        val t = security.trim().ifEmpty { if (password.isEmpty()) "nopass" else "WPA" }
        // Backslash is replaced first so the backslashes added for ; , : are not doubled.
        fun esc(s: String): String = s
            .replace("\\", "\\\\")
            .replace(";", "\\;")
            .replace(",", "\\,")
            .replace(":", "\\:")
        // For example, ssid "a;b" with password "p" gives WIFI:T:WPA;S:a\;b;P:p;;.
        return "WIFI:T:$t;S:${esc(ssid)};P:${esc(password)};;"
    }

    /**
     * Parsuje:
     *  - format QR: `WIFI:T:WPA;S:nazwa;P:haslo;;`
     *  - plain-text z etykietami SSID= / PASS= / SEC=
     *  - plain-text bez prefiksu WIFI: — pierwsza linia = SSID, druga = hasło
     *  - U+FEFF: BOM usunięte
     */
    fun parse(raw: String?): WifiCredentials? {
        if (raw == null) return null
        var text = raw.trim()
        if (text.isEmpty()) return null
        if (text.startsWith("\uFEFF")) text = text.removePrefix("\uFEFF")
        // Catches input that was only a BOM.
        if (text.isEmpty()) return null

        // 1) Format QR WIFI:T:...;S:...;P:...;;
        if (text.uppercase().startsWith("WIFI:")) {
            return parseQr(text)
        }

        // 2) Plain-text: linie wg. konwencji "Nagłówek=Wartość"
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        if (lines.isEmpty()) return null

        // 2a) Sprawdz czy pierwsza linia to już QR w plain-text
        val firstLine = lines[0]
        // This is reached when comment lines precede the payload, e.g. "# net\nWIFI:S:x;;", and
        // only that one line is parsed.
        if (firstLine.uppercase().startsWith("WIFI:")) {
            return parseQr(firstLine)
        }

        // 2b) Format z etykietami SSID= / PASS= / SEC=
        val labeled = mutableMapOf<String, String>()
        var anyLabel = false
        for (ln in lines) {
            val idx = ln.indexOf('=')
            // Lines with no '=', or with '=' first, are skipped. Only the first '=' splits the
            // line, so values may contain '='.
            if (idx <= 0) continue
            val k = ln.substring(0, idx).trim().uppercase()
            val v = ln.substring(idx + 1).trim()
            when (k) {
                "SSID", "NETWORK", "NAME",
                "PASS", "PASSWORD", "PSK", "HASLO",
                "SEC", "SECURITY", "TYPE" -> { labeled[k] = v; anyLabel = true }
            }
        }
        // Any recognised label picks this path, so a lone SEC= line returns null for lack of an
        // SSID.
        if (anyLabel) {
            val ssid = (labeled["SSID"] ?: labeled["NETWORK"] ?: labeled["NAME"] ?: "").trim()
            if (ssid.isEmpty()) return null
            val pass = labeled["PASS"] ?: labeled["PASSWORD"] ?: labeled["PSK"] ?: labeled["HASLO"] ?: ""
            val sec = labeled["SEC"] ?: labeled["SECURITY"] ?: labeled["TYPE"] ?: ""
            // For example, SSID=home with PASS=abc and no SEC gives WPA.
            val security = sec.ifEmpty { if (pass.isNotEmpty()) "WPA" else "nopass" }
            return WifiCredentials(ssid = ssid, password = pass, security = security)
        }

        // 2c) Fallback — dwie pierwsze linie = SSID + PASS, bez etykiet
        val ssid = lines[0]
        if (ssid.isEmpty()) return null
        // A single line yields an open network, and any lines after the second are ignored.
        val pass = if (lines.size >= 2) lines[1] else ""
        val security = if (pass.isNotEmpty()) "WPA" else "nopass"
        return WifiCredentials(ssid = ssid, password = pass, security = security)
    }

    private fun parseQr(qr: String): WifiCredentials? {
        // Both callers check for the WIFI: prefix without regard to case, so dropping five
        // characters removes it.
        val body = qr.substring(5) // drop "WIFI:"
        val map = mutableMapOf<String, String>()
        val buf = StringBuilder()
        // Token "KLUCZ:wartość" — klucz do pierwszego ':', zapisany wielkimi literami
        fun flushToken() {
            val token = buf.toString()
            buf.clear()
            val idx = token.indexOf(':')
            if (idx > 0) map[token.substring(0, idx).trim().uppercase()] = token.substring(idx + 1)
        }
        var escaped = false
        var i = 0
        while (i < body.length) {
            val c = body[i]
            // A backslash makes the next character literal, so an escaped ; stays inside the
            // token.
            if (escaped) { buf.append(c); escaped = false }
            else if (c == '\\') { escaped = true }
            else if (c == ';') flushToken()
            else buf.append(c)
            i++
        }
        if (buf.isNotEmpty()) flushToken()

        val ssid = map["S"]?.trim().orEmpty()
        if (ssid.isEmpty()) return null
        val pass = map["P"] ?: ""
        // For example, WIFI:S:cafe;; has no T or P, which gives an empty password and nopass.
        val t = map["T"]?.trim().orEmpty().ifEmpty { if (pass.isEmpty()) "nopass" else "WPA" }
        return WifiCredentials(ssid = ssid, password = pass, security = t)
    }

    /**
     * Picks one of two Polish notices by openedAddNetworks, and both name the SSID.
     */
    fun statusMessage(creds: WifiCredentials, openedAddNetworks: Boolean): String =
        if (openedAddNetworks)
            "Otwarto systemowe okno dodawania sieci Wi-Fi dla „${creds.ssid}” (hasło skopiowano też do schowka)."
        else
            "Skopiowano hasło dla sieci ${creds.ssid} do schowka — wybierz sieć i kliknij Wklej"
}
