/*
 * Shares one BoundedScanCoordinator instance across every caller of this object.
 */
package pl.mireto.mappingbox

object ServiceSafScans {
    val coordinator = BoundedScanCoordinator(2, 2, 6_000L)
}
