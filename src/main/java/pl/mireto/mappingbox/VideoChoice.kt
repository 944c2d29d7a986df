/*
 * Accepts a file as video by a video/ MIME type or a known extension.
 */
package pl.mireto.mappingbox

object VideoChoice {
    fun isVideo(name: String, mime: String?): Boolean =
        mime?.startsWith("video/") == true ||
            name.lowercase().let { n -> listOf(".mp4", ".mkv", ".webm", ".mov").any { n.endsWith(it) } }
}
