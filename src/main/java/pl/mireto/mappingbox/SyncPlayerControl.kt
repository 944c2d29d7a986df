package pl.mireto.mappingbox

interface SyncPlayerControl {
    fun snapshot(): SyncPlaybackSnapshot

    fun syncPlay(seekToMs: Long?)

    /** Rozpocznij od pozycji i wystartuj o [localWallTimeMs]; domyślnie odtwarza od razu od [positionMs]. */
    fun syncStartAt(localWallTimeMs: Long, positionMs: Long) {
        // The default ignores localWallTimeMs and starts immediately from positionMs.
        syncPlay(positionMs)
    }

    fun syncPause()

    fun syncSeekTo(positionMs: Long)

    /** Domyślnie no-op. */
    fun syncSpeed(speed: Float) {}
}
