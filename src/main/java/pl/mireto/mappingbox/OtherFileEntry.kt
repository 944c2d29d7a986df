/*
 * Holds one file's id, URI, name and source kind, with an optional parent label, size and MIME
 * type.
 */
package pl.mireto.mappingbox

import android.net.Uri

data class OtherFileEntry(
    val id: String,
    val uri: Uri,
    val name: String,
    val source: StorageStrategyPolicy.SourceKind,
    val parentLabel: String = "",
    val size: Long? = null,
    val mimeType: String? = null,
)
