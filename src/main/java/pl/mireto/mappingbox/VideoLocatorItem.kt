/*
 * Holds one video's name and Uri, with nullable size and MIME type defaulting to null.
 */
package pl.mireto.mappingbox

import android.net.Uri

data class VideoLocatorItem(
    val name: String,
    val uri: Uri,
    val parentLabel: String = "",
    val size: Long? = null,
    val mimeType: String? = null,
)
