package pl.mireto.mappingbox

/**
 * Short, log-safe messages for conversion failures: a Polish explanation plus a sanitized
 * code/detail.
 */
object ConversionFailureMessage {
    private const val MAX_DETAIL_LEN = 120

    /** Keep a short, log-safe single-line detail. Returns null if there is nothing useful left. */
    internal fun sanitizeDetail(detail: String?): String? {
        val t = detail?.replace('\n', ' ')?.replace('\r', ' ')?.replace('\t', ' ')
            ?.replace(Regex("\\s+"), " ")?.trim()
        if (t.isNullOrEmpty()) return null
        // Keeps 119 characters plus the ellipsis, so a 200-character detail becomes exactly 120
        // characters.
        return if (t.length > MAX_DETAIL_LEN) t.take(MAX_DETAIL_LEN - 1).trimEnd() + "…" else t
    }

    fun format(code: Int, detail: String? = null): String {
        // Code 5001 ignores any detail and always returns this fixed message.
        if (code == 5001) {
            return "Konwersja nieudana: błąd przetwarzania klatek/grafiki (kod 5001). " +
                "Oryginał zachowany; wynik nie został udostępniony. Spróbuj konwersji na komputerze."
        }
        val safe = sanitizeDetail(detail)
        val codePart = if (safe != null) "kod $code: $safe" else "kod $code"
        return "Konwersja nieudana: błąd eksportu ($codePart)." +
            " Oryginał zachowany; wynik nie został udostępniony. Spróbuj konwersji na komputerze."
    }
}
