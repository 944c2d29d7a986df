package pl.mireto.mappingbox

import org.json.JSONObject

/** An optional number: null when the key is absent, JSON null, NaN or infinite — never a silent zero. */
internal fun JSONObject.optNumber(key: String): Double? =
    if (isNull(key)) null
    else {
        // A present but non-numeric value makes getDouble throw instead of returning null.
        val v = getDouble(key)
        v.takeIf { !it.isNaN() && !it.isInfinite() }
    }
