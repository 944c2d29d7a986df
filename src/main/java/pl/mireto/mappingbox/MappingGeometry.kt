/*
 * Builds a JSON description of the four warp corners. snapshot turns missing or non-positive sizes
 * into null, then walks the corners writing each as normalized values and, when the viewport size
 * is known, as viewport pixels; display-mode and decoded-video sizes are only echoed beside them
 * and never enter the arithmetic.
 */
package pl.mireto.mappingbox

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Converts normalized warp corners into the output viewport coordinate system.
 *
 * Coordinates originate at the top-left of the output viewport, with x rising to the right
 * and y rising downward. Pixel deltas use the viewport dimensions, not the dimensions of the
 * decoded source video.
 */
internal object MappingGeometry {
    /**
     * Order of the coordinate pairs in the corner array: index 0 is top-left, then clockwise on
     * screen.
     */
    private val names = arrayOf("TL", "TR", "BR", "BL")

    @Throws(JSONException::class)
    fun snapshot(
        corners: FloatArray,
        viewportSize: IntArray?,
        displayModeSize: IntArray?,
        videoWidth: Int?,
        videoHeight: Int?,
    ): JSONObject {
        // Each axis is checked on its own: a null, short, zero or negative size leaves that axis
        // null, written as JSON null.
        val viewportWidth = viewportSize?.getOrNull(0)?.takeIf { it > 0 }
        val viewportHeight = viewportSize?.getOrNull(1)?.takeIf { it > 0 }
        val modeWidth = displayModeSize?.getOrNull(0)?.takeIf { it > 0 }
        val modeHeight = displayModeSize?.getOrNull(1)?.takeIf { it > 0 }
        val sourceWidth = videoWidth?.takeIf { it > 0 }
        val sourceHeight = videoHeight?.takeIf { it > 0 }
        val viewportAvailable = viewportWidth != null && viewportHeight != null
        val normalized = JSONArray()
        val points = JSONArray()
        val cornerNames = JSONArray()
        // Corner i reads x from position 2i and y from 2i+1, so an array shorter than eight floats
        // leaves later coordinates null instead of failing.
        for (index in 0 until 4) {
            val x = corners.getOrNull(index * 2)
            val y = corners.getOrNull(index * 2 + 1)
            cornerNames.put(names[index])
            normalized.put(x?.toDouble() ?: JSONObject.NULL)
            normalized.put(y?.toDouble() ?: JSONObject.NULL)
            points.put(
                JSONObject()
                    .put("index", index)
                    .put("name", names[index])
                    .put("x", x?.toDouble() ?: JSONObject.NULL)
                    .put("y", y?.toDouble() ?: JSONObject.NULL)
                    .put("xPx", if (viewportWidth != null && x != null) x.toDouble() * viewportWidth else JSONObject.NULL)
                    .put("yPx", if (viewportHeight != null && y != null) y.toDouble() * viewportHeight else JSONObject.NULL),
            )
        }
        return JSONObject()
            .put("coordinateSystem", "normalized [0,1] relative to full output viewport")
            .put("cornerOrder", cornerNames)
            .put("cornersNormalized", normalized)
            .put("points", points)
            .put("valid", ProjectiveWarp.isValid(corners))
            .put(
                "viewport",
                JSONObject()
                    .put("available", viewportAvailable)
                    .put("widthPx", viewportWidth ?: JSONObject.NULL)
                    .put("heightPx", viewportHeight ?: JSONObject.NULL)
                    .put("origin", "top-left")
                    .put("xAxis", "right")
                    .put("yAxis", "down"),
            )
            .put(
                "reportedDisplayMode",
                JSONObject()
                    .put("widthPx", modeWidth ?: JSONObject.NULL)
                    .put("heightPx", modeHeight ?: JSONObject.NULL)
                    .put("note", "Reported physical HDMI/display mode; not the mapping coordinate space."),
            )
            .put(
                "sourceVideo",
                JSONObject()
                    .put("widthPx", sourceWidth ?: JSONObject.NULL)
                    .put("heightPx", sourceHeight ?: JSONObject.NULL)
                    .put("note", "Decoded video dimensions; not the mapping coordinate space."),
            )
            .put(
                "pixelDeltaRule",
                "dx normalized = dx pixels / viewport.widthPx; dy normalized = dy pixels / viewport.heightPx",
            )
            .put("physicalProjectionMeasured", false)
    }
}
