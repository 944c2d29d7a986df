/*
 * Describes one folder, with its source kind and document id or path.
 */
package pl.mireto.mappingbox

data class VideoFolderItem(val id: String, val name: String, val source: StorageStrategyPolicy.SourceKind, val docIdOrPath: String)
