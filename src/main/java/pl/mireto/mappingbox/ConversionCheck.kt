/*
 * Pairs a pass/fail result with its reason and optional duration.
 */
package pl.mireto.mappingbox

data class ConversionCheck(val valid: Boolean, val reason: String, val durationMs: Long = 0)
