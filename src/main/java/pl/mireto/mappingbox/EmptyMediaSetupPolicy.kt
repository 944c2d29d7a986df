/*
 * Media counts as confirmed empty only with no external or local media and an Empty or
 * StorageRemoved scan.
 */
package pl.mireto.mappingbox

object EmptyMediaSetupPolicy {
    fun confirmedEmpty(status: SourceScanStatus, hasExternal: Boolean, hasLocal: Boolean): Boolean =
        !hasExternal && !hasLocal && (status == SourceScanStatus.Empty || status == SourceScanStatus.StorageRemoved)
}
