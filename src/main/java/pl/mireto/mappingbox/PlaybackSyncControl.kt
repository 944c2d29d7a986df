/*
 * Applies synchronized-playback commands to the PlaybackService's MediaPlayer. Each command is
 * posted to the service's main handler and does nothing if the service is destroyed or not ready,
 * or if it has no player. Commands that change play state also set wantsPlay, reset the watchdog
 * with the elapsed-realtime clock and call changed(). syncStartAt and syncPause both bump a shared
 * generation counter, so a later start or a pause invalidates a delayed start still waiting.
 * snapshot reads the player directly on the caller's thread and uses false or 0 when the player
 * throws.
 */
package pl.mireto.mappingbox

import android.media.MediaPlayer
import android.os.SystemClock
import android.util.Log

class PlaybackSyncControl(private val playbackService: PlaybackService) : SyncPlayerControl {
    override fun syncPlay(seekToMs: Long?) { playbackService.mainHandler.post {
        if (playbackService.destroyed || !playbackService.ready) return@post
        val mediaPlayer = playbackService.media ?: return@post
        try {
            // With looping cleared, the player stops at the end of the media instead of restarting
            // on its own.
            mediaPlayer.isLooping = false
            if (seekToMs != null) mediaPlayer.seekMediaPlayerCompat(seekToMs)
            // A player that is already playing is only seeked, so repeating syncPlay does not
            // restart it.
            if (!mediaPlayer.isPlaying) mediaPlayer.start()
            playbackService.wantsPlay = true
            playbackService.watchdog.reset(SystemClock.elapsedRealtime())
            playbackService.changed()
        } catch (e: Exception) {
            playbackService.recover("synchronizowany start")
        }
    } }

    override fun syncSpeed(speed: Float) { playbackService.mainHandler.post {
        if (playbackService.destroyed || !playbackService.ready) return@post
        // Only a SLAVE may run at a speed other than 1.0. Resetting to 1.0 is allowed in any role.
        if (speed != 1.0f &&
            playbackService.syncRole != SyncRole.SLAVE
        ) return@post
        val mediaPlayer = playbackService.media ?: return@post
        try {
            // Speed is changed only while the player is playing. A paused player keeps its current
            // params.
            if (mediaPlayer.isPlaying) {
                mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(speed)
            }
        } catch (error: Exception) {
            Log.w("MappingBox", "OEM MediaPlayer rejects adaptive sync speed", error)
            // If the player rejects the speed change, syncManager is told that adaptive speed is
            // unsupported.
            playbackService.syncManager.reportAdaptiveUnsupported()
        }
    } }

    override fun syncStartAt(localWallTimeMs: Long, positionMs: Long) {
        // The counter is bumped on the caller's thread before posting, and the delayed start later
        // compares against this value.
        val generation = ++playbackService.scheduledSyncStartGeneration
        playbackService.mainHandler.post {
            if (playbackService.destroyed || !playbackService.ready) return@post
            val mediaPlayer = playbackService.media ?: return@post
            try {
                // The player is paused and seeked first, so it waits at positionMs until the
                // scheduled time.
                if (mediaPlayer.isPlaying) mediaPlayer.pause()
                mediaPlayer.seekMediaPlayerCompat(positionMs)
                playbackService.wantsPlay = false
                playbackService.watchdog.reset(SystemClock.elapsedRealtime())
                playbackService.changed()
                // The delay is the target wall time minus the current wall time, floored at 0. A
                // target 1,000 ms ahead waits 1,000 ms, and a target already passed starts at
                // once.
                playbackService.mainHandler.postDelayed({
                    // The start goes ahead only if this exact player is still loaded, no newer
                    // start or pause has bumped the generation, and a sync role is still set.
                    if (!playbackService.destroyed && playbackService.ready &&
                        playbackService.media === mediaPlayer &&
                        generation == playbackService.scheduledSyncStartGeneration &&
                        playbackService.syncRole != SyncRole.NONE
                    ) {
                        try {
                            mediaPlayer.start()
                            playbackService.wantsPlay = true
                            playbackService.watchdog.reset(SystemClock.elapsedRealtime())
                            playbackService.changed()
                            // Only the master notifies syncManager of the new state.
                            if (playbackService.syncRole == SyncRole.MASTER) {
                                playbackService.syncManager.notifyMasterStateChanged()
                            }
                        } catch (e: Exception) {
                            playbackService.recover("synchronizowany start")
                        }
                    }
                }, (localWallTimeMs - System.currentTimeMillis()).coerceAtLeast(0L))
            } catch (e: Exception) {
                // If the pause or seek fails, no delayed start is scheduled and the error is only
                // logged.
                Log.w("MappingBox", "Scheduled sync restart failed", e)
            }
        }
    }

    /**
     * Unlike the other commands, the generation bump runs before the destroyed and ready check, so
     * it takes effect even when the player is unavailable.
     */
    override fun syncPause() { playbackService.mainHandler.post {
        // A pause also cancels a synchronized start that is still waiting for its time.
        playbackService.scheduledSyncStartGeneration++
        if (playbackService.destroyed || !playbackService.ready) return@post
        val mediaPlayer = playbackService.media ?: return@post
        try {
            if (mediaPlayer.isPlaying) mediaPlayer.pause()
            playbackService.wantsPlay = false
            playbackService.watchdog.reset(SystemClock.elapsedRealtime())
            playbackService.changed()
        } catch (e: Exception) {
            Log.w("MappingBox", "Sync pause failed", e)
        }
    } }

    override fun syncSeekTo(positionMs: Long) { playbackService.mainHandler.post {
        if (playbackService.destroyed || !playbackService.ready) return@post
        val mediaPlayer = playbackService.media ?: return@post
        try {
            // Seeking leaves wantsPlay unchanged and does not call changed(). Failures are
            // silently ignored.
            mediaPlayer.seekMediaPlayerCompat(positionMs)
            playbackService.watchdog.reset(SystemClock.elapsedRealtime())
        } catch (e: Exception) {
        }
    } }

    override fun snapshot(): SyncPlaybackSnapshot {
        val mediaPlayer: MediaPlayer? = playbackService.media
        // The player is read once, so every field below reflects the same instance.
        val loaded = playbackService.ready && mediaPlayer != null
        return SyncPlaybackSnapshot(
            ready = loaded,
            playing = loaded && try { mediaPlayer?.isPlaying == true } catch (e: Exception) { false },
            looping = playbackService.waitingLoop,
            positionMs = if (loaded) try { mediaPlayer?.currentPosition?.toLong() ?: 0L } catch (e: Exception) { 0L } else 0L,
            durationMs = if (loaded) try { mediaPlayer?.duration?.toLong() ?: 0L } catch (e: Exception) { 0L } else 0L,
        )
    }
}
