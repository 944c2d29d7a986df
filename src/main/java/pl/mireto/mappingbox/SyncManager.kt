package pl.mireto.mappingbox

import android.media.MediaPlayer
import android.os.Build
import kotlin.ranges.coerceIn

/** Seeks [player], to the closest frame where the platform supports it. */
fun seekMediaPlayerCompat(player: MediaPlayer, positionMs: Long) {
    // Clamped to 0..Int.MAX_VALUE because the legacy seekTo takes an Int.
    val pos = positionMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        player.seekTo(pos.toLong(), MediaPlayer.SEEK_CLOSEST)
    } else {
        @Suppress("DEPRECATION")
        player.seekTo(pos)
    }
}
