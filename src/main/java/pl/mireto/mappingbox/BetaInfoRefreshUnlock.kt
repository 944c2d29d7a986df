/*
 * Detects a rapid series of presses from monotonic timestamps: press returns true once
 * requiredPresses arrive with each gap within maximumGapMs and the whole series within
 * maximumSequenceMs, then starts over.
 */
package pl.mireto.mappingbox

/**
 * Licznik kolejnych naciśnięć (domyślnie dziesięciu) mierzonych czasem `elapsedRealtime`.
 */
class BetaInfoRefreshUnlock(
    private val requiredPresses: Int = 10,
    private val maximumGapMs: Long = 700L,
    private val maximumSequenceMs: Long = 5_000L,
) {
    private var presses = 0
    private var startedAt = -1L
    private var previousAt = -1L

    fun reset() {
        presses = 0; startedAt = -1L; previousAt = -1L
    }

    fun press(elapsedRealtimeMs: Long): Boolean {
        // A clock that goes backwards, a long gap or an overlong series restarts counting with
        // this press as the first.
        if (presses == 0 || elapsedRealtimeMs < previousAt ||
            elapsedRealtimeMs - previousAt > maximumGapMs ||
            elapsedRealtimeMs - startedAt > maximumSequenceMs
        ) {
            startedAt = elapsedRealtimeMs; presses = 0
        }
        presses += 1; previousAt = elapsedRealtimeMs
        if (presses < requiredPresses) return false
        reset(); return true
    }
}
