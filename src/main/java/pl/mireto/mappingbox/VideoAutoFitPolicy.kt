/*
 * Makes pure decisions about automatic fitting: whether two eight-value arrays match within a
 * tolerance, and when a size change needs a refit.
 */
package pl.mireto.mappingbox

/** Decides when a video should be automatically refitted to its size. */
object VideoAutoFitPolicy {
    fun isLegacyAutomaticFit(stored: FloatArray, expected: FloatArray): Boolean {
        if (stored.size != 8 || expected.size != 8) return false
        return stored.indices.all { kotlin.math.abs(stored[it] - expected[it]) < 0.00001f }
    }

    /**
     * A null previous size differs from any current size, so the first positive size triggers a
     * refit.
     */
    fun shouldRefit(
        hasSavedCalibration: Boolean,
        editing: Boolean,
        previousSize: Pair<Int, Int>?,
        currentSize: Pair<Int, Int>,
    ): Boolean =
        !hasSavedCalibration &&
            !editing &&
            currentSize.first > 0 &&
            currentSize.second > 0 &&
            previousSize != currentSize
}
