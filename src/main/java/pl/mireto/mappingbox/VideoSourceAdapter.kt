/*
 * Contract for one video source kind: scan takes an optional tree URI and cancellation hooks and
 * returns an outcome.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.os.CancellationSignal

interface VideoSourceAdapter {
    val kind: StorageStrategyPolicy.SourceKind
    fun scan(
        context: Context,
        treeUri: String?,
        cancelled: () -> Boolean,
        signal: CancellationSignal?
    ): SourceScanOutcome
}
