/*
 * Maps a picture onto a convex quadrilateral given as four corners in 0..1 coordinates. isValid
 * checks the corners, homography solves the projective transform from the unit square to them, and
 * triangles and project apply it. fit builds an aspect-preserving starting quad.
 */
package pl.mireto.mappingbox

object ProjectiveWarp {
    val UNIT_QUAD = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)

    fun isValid(c: FloatArray): Boolean {
        if (c.size != 8 || c.any { it.isInfinite() || it.isNaN() || it < 0f || it > 1f }) return false
        // Each consecutive corner triple must turn with a positive cross product, so the quad is
        // convex with corners counterclockwise in a y-up frame; UNIT_QUAD passes, and its reverse
        // order fails.
        return (0 until 4).all { i ->
            val p0 = i * 2
            val p1 = ((i + 1) % 4) * 2
            val p2 = ((i + 2) % 4) * 2
            val cross = (c[p1] - c[p0]) * (c[p2 + 1] - c[p1 + 1]) -
                (c[p1 + 1] - c[p0 + 1]) * (c[p2] - c[p1])
            cross > 0.0001f
        }
    }

    // Row-major homography mapping the unit square to the corner points in c.
    fun homography(c: FloatArray): DoubleArray? {
        if (!isValid(c)) return null
        val source = arrayOf(
            doubleArrayOf(0.0, 0.0), doubleArrayOf(1.0, 0.0), doubleArrayOf(1.0, 1.0), doubleArrayOf(0.0, 1.0)
        )
        // Builds the 8x9 augmented system for h0..h7, with h8 fixed at 1; each corner gives h0 u +
        // h1 v + h2 = x (h6 u + h7 v + 1), and the same holds for y with h3..h5.
        val a = Array(8) { DoubleArray(9) }
        for (point in 0 until 4) {
            val (u, v) = source[point]
            val x = c[point * 2].toDouble()
            val y = c[point * 2 + 1].toDouble()
            a[point * 2][0] = u; a[point * 2][1] = v; a[point * 2][2] = 1.0
            a[point * 2][6] = -u * x; a[point * 2][7] = -v * x; a[point * 2][8] = x
            a[point * 2 + 1][3] = u; a[point * 2 + 1][4] = v; a[point * 2 + 1][5] = 1.0
            a[point * 2 + 1][6] = -u * y; a[point * 2 + 1][7] = -v * y; a[point * 2 + 1][8] = y
        }
        // Gauss-Jordan elimination with partial pivoting; a near-zero pivot means the corners give
        // no unique transform.
        for (column in 0 until 8) {
            val pivot = (column until 8).maxBy { kotlin.math.abs(a[it][column]) }
            if (kotlin.math.abs(a[pivot][column]) < 1e-12) return null
            a[column] = a[pivot].also { a[pivot] = a[column] }
            val divisor = a[column][column]
            for (item in column..8) a[column][item] /= divisor
            for (row in 0 until 8) {
                if (row == column) continue
                val factor = a[row][column]
                for (item in column..8) a[row][item] -= factor * a[column][item]
            }
        }
        // After elimination, column 8 holds h0..h7.
        return DoubleArray(9) { index -> if (index == 8) 1.0 else a[index][8] }
    }

    fun project(h: DoubleArray, u: Double, v: Double): FloatArray? {
        if (h.size != 9) return null
        val w = h[6] * u + h[7] * v + h[8]
        if (w.isInfinite() || w.isNaN() || kotlin.math.abs(w) < 1e-9) return null
        val x = (h[0] * u + h[1] * v + h[2]) / w
        val y = (h[3] * u + h[4] * v + h[5]) / w
        if (x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()) return null
        return floatArrayOf(x.toFloat(), y.toFloat())
    }

    fun triangles(c: FloatArray): FloatArray? {
        val h = homography(c) ?: return null
        // Two triangles (0,1,2) and (0,2,3) cover the quad: 6 vertices of 5 floats each, 30 in
        // all.
        val order = intArrayOf(0, 1, 2, 0, 2, 3)
        val source = arrayOf(
            doubleArrayOf(0.0, 0.0), doubleArrayOf(1.0, 0.0),
            doubleArrayOf(1.0, 1.0), doubleArrayOf(0.0, 1.0)
        )
        return FloatArray(30).also { data ->
            for (i in order.indices) {
                val (u, v) = source[order[i]]
                // Positions stay homogeneous instead of divided by w, with x mapped from 0..1 to
                // -w..w and y flipped; corner (0,0) becomes (-1, 1, 1).
                val xw = h[0] * u + h[1] * v + h[2]
                val yw = h[3] * u + h[4] * v + h[5]
                val w = h[6] * u + h[7] * v + 1.0
                if (w <= 1e-6 || w.isInfinite() || w.isNaN()) return null
                val base = i * 5
                data[base] = (2 * xw - w).toFloat()
                data[base + 1] = (w - 2 * yw).toFloat()
                data[base + 2] = w.toFloat()
                data[base + 3] = u.toFloat()
                data[base + 4] = (1.0 - v).toFloat()
            }
        }
    }

    /**
     * Letterboxes a w:h picture on an sw:sh screen; for example, 1920x1080 on 1024x768 gives
     * aspect 1.78 > 1.33, so sx = 1, sy = 0.75 and y runs 0.125..0.875.
     */
    fun fit(w: Int, h: Int, sw: Int, sh: Int): FloatArray {
        // Returns a fresh copy, so changing the result never alters UNIT_QUAD.
        if (w <= 0 || h <= 0 || sw <= 0 || sh <= 0) return UNIT_QUAD.copyOf()
        val aspect = w.toFloat() / h
        val screen = sw.toFloat() / sh
        val sx = if (aspect > screen) 1f else aspect / screen
        val sy = if (aspect > screen) screen / aspect else 1f
        val left = (1f - sx) / 2f; val bottom = (1f - sy) / 2f
        val right = left + sx; val top = bottom + sy
        return floatArrayOf(left, bottom, right, bottom, right, top, left, top)
    }
}
