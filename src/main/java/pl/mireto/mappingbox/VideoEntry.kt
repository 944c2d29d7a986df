/*
 * Describes one playable video: its URI, display name, source kind and optional size and type.
 */
package pl.mireto.mappingbox

import android.net.Uri

data class VideoEntry(
    val id: String,
    val uri: Uri,
    val name: String,
    val source: StorageStrategyPolicy.SourceKind,
    val parentLabel: String = "",
    val size: Long? = null,
    val mimeType: String? = null
)
