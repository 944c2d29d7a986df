// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.common

import android.net.Uri

/** The media to read: only a Uri here. */
class MediaItem private constructor(internal val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: Uri): MediaItem = MediaItem(uri)
    }
}
