/*
 * Names one folder by source kind, document id or path, and display name.
 */
package pl.mireto.mappingbox

data class FolderNode(val source: StorageStrategyPolicy.SourceKind, val docIdOrPath: String, val name: String)
