/*
 * Lists the outcomes a source scan can report and maps each one to a short user message, in
 * English or, when english is false, in Polish. Only NeedPermission reads safRootRestricted; when
 * it is set, the message asks for access to a subfolder instead of the generic grant prompt.
 */
package pl.mireto.mappingbox

/** Scan status with UI descriptions (no full paths). */
enum class SourceScanStatus {
    Ready,
    Empty,
    NeedPermission,
    StorageRemoved,
    ProviderUnavailable,
    TimedOut,
    Truncated,
    Cancelled;

    /**
     * This when is an expression over the enum and must be exhaustive, so a new constant without a
     * message here fails to compile.
     */
    fun describe(english: Boolean, safRootRestricted: Boolean = false): String = when (this) {
        Ready -> if (english) "Ready" else "Gotowe"
        Empty -> if (english) "No video files in this folder." else "Brak filmów w wybranym folderze."
        NeedPermission -> if (english) {
            if (safRootRestricted) {
                "Storage/USB access is missing or revoked. Grant access to a subfolder (e.g. FILMY)."
            } else {
                "Storage/USB access is missing or revoked. Grant access to continue."
            }
        } else {
            if (safRootRestricted) {
                "Brak lub cofnięte uprawnienie pamięci/USB. Nadaj dostęp do podfolderu (np. FILMY)."
            } else {
                "Brak lub cofnięte uprawnienie pamięci/USB. Nadaj dostęp, aby kontynuować."
            }
        }
        StorageRemoved -> if (english) "USB drive is disconnected or unavailable." else "Nośnik USB jest odłączony lub niedostępny."
        ProviderUnavailable -> if (english) "System file provider is unavailable." else "Systemowy dostawca plików jest niedostępny."
        TimedOut -> if (english) "Storage scan timed out. Try again or check the USB drive." else "Przekroczono czas skanowania pamięci. Spróbuj ponownie lub sprawdź nośnik USB."
        // Truncated has its own message, while SourceScanOutcome also carries a separate truncated
        // flag.
        Truncated -> if (english) "Video list was truncated at scan limit." else "Lista filmów została ograniczona limitem skanowania."
        Cancelled -> if (english) "Scan cancelled." else "Skanowanie anulowane."
    }
}
