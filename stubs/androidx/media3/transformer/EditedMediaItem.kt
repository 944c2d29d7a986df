// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.transformer

import androidx.media3.common.MediaItem

/** A [MediaItem] to export; no edits exist here. */
class EditedMediaItem private constructor(internal val mediaItem: MediaItem) {
    class Builder(private val mediaItem: MediaItem) {
        fun build(): EditedMediaItem = EditedMediaItem(mediaItem)
    }
}
