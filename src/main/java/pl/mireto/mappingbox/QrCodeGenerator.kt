/*
 * Turns a string into a QR symbol matrix and renders it as SVG markup or an Android Bitmap. encode
 * picks the smallest table row whose capacity fits the UTF-8 bytes and builds a byte-mode
 * bitstream. It appends Reed–Solomon codewords computed with GF(256) lookup tables and interleaves
 * the blocks. It then draws function patterns while a parallel reserved grid marks them, zig-zags
 * data bits into the free modules, and tries all eight masks to keep the lowest-penalty matrix
 * with its format bits written. toSvg and toBitmap each call encode afresh.
 */
package pl.mireto.mappingbox

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.min

/**
 * Minimal pure-Kotlin QR Code encoder (Model 2, byte mode, ECC Level L).
 *
 * Supports versions 1–6 (up to 134 bytes of UTF-8 data at ECC-L).
 * Returns an [Array]<[BooleanArray]> module grid; [toSvg] and [toBitmap]
 * convert it to a displayable format.
 */
object QrCodeGenerator {

    // ── Version specs (ECC Level L, single/two-block) ─────────────────────────

    private data class VersionSpec(
        val version: Int,
        val size: Int,
        val dataCodewordsPerBlock: Int,
        val eccCodewordsPerBlock: Int,
        val blocks: Int,
        val alignmentCenters: IntArray,
    )

    /**
     * Each row lists version, side length (17 + 4·version), data and ECC codewords per block,
     * block count and alignment centres; encode takes the first row that fits, so rows must stay
     * in ascending order.
     */
    private val VERSIONS = listOf(
        VersionSpec(1, 21, 19,  7, 1, intArrayOf()),
        VersionSpec(2, 25, 34, 10, 1, intArrayOf(6, 18)),
        VersionSpec(3, 29, 55, 15, 1, intArrayOf(6, 22)),
        VersionSpec(4, 33, 80, 20, 1, intArrayOf(6, 26)),
        VersionSpec(5, 37, 108, 26, 1, intArrayOf(6, 30)),
        VersionSpec(6, 41, 68,  18, 2, intArrayOf(6, 34))   // 2 blocks: 68 data CW each
    )

    // ── GF(256) arithmetic (primitive poly x⁸+x⁴+x³+x²+1 = 0x11D) ───────────

    private val GF_EXP = IntArray(512)
    private val GF_LOG = IntArray(256)

    /**
     * Fills the tables by repeated doubling of α: each shift multiplies by x, and reaching bit 8
     * triggers reduction by 0x11D, keeping x within 1..255.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            GF_EXP[i] = x; GF_LOG[x] = i
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        /**
         * Duplicates the first 255 entries so GF_EXP[log a + log b], at most 508, needs no modulo
         * 255.
         */
        for (i in 255 until 512) GF_EXP[i] = GF_EXP[i - 255]
    }

    private fun gfMul(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else GF_EXP[GF_LOG[a] + GF_LOG[b]]

    /** Builds RS generator polynomial ∏(x − αⁱ) for i in [0, degree). */
    private fun rsGeneratorPoly(degree: Int): IntArray {
        // Coefficients are stored highest degree first; each round multiplies by (x + αⁱ), since
        // subtraction is xor here, so next[k] takes the x-shifted term and next[k+1] the αⁱ
        // product.
        var poly = intArrayOf(1)
        for (i in 0 until degree) {
            val next = IntArray(poly.size + 1)
            val ai = GF_EXP[i]
            for (k in poly.indices) {
                next[k]     = next[k]     xor poly[k]
                next[k + 1] = next[k + 1] xor gfMul(poly[k], ai)
            }
            poly = next
        }
        return poly
    }

    /**
     * Long division of data·x^eccCount by the generator: gen[0] is 1, so the leading coefficient
     * is cancelled implicitly and the inner loop starts at j = 1; the last eccCount slots hold the
     * remainder.
     */
    private fun rsComputeEcc(data: IntArray, eccCount: Int): IntArray {
        val gen = rsGeneratorPoly(eccCount)
        val work = IntArray(data.size + eccCount)
        data.copyInto(work, 0, 0, data.size)
        for (i in data.indices) {
            val coeff = work[i]
            if (coeff != 0) {
                for (j in 1 until gen.size) work[i + j] = work[i + j] xor gfMul(gen[j], coeff)
            }
        }
        return work.copyOfRange(data.size, work.size)
    }

    // ── Public API ─────────────────────────────────────────────────────────────

    /** Encodes [text] as a QR Code and returns the module grid. */
    fun encode(text: String): Array<BooleanArray> {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The two subtracted bytes cover the 4-bit mode and 8-bit count, so V1 takes 19 − 2 = 17
        // bytes and an 18-byte text moves to V2.
        val spec  = VERSIONS.firstOrNull { bytes.size <= it.dataCodewordsPerBlock * it.blocks - 2 }
            ?: throw IllegalArgumentException("Payload too long for QR V1–V6 (${bytes.size} bytes)")

        // ── Build data bitstream ───────────────────────────────────────────────
        val totalDataCw = spec.dataCodewordsPerBlock * spec.blocks
        val bits = ArrayList<Int>(totalDataCw * 8)
        fun appendBits(value: Int, count: Int) {
            for (i in count - 1 downTo 0) bits.add((value ushr i) and 1)
        }
        appendBits(0b0100, 4)           // byte mode indicator
        appendBits(bytes.size, 8)       // char count (8 bits for V1–V9 byte mode)
        for (b in bytes) appendBits(b.toInt() and 0xFF, 8)
        // The terminator shrinks near capacity: 17 bytes in V1 give 4 + 8 + 136 = 148 of 152 bits,
        // so exactly 4 zeros fit and no pad codewords follow.
        repeat(min(4, totalDataCw * 8 - bits.size)) { bits.add(0) }  // terminator
        while (bits.size % 8 != 0) bits.add(0)                       // byte-align
        // Pack bits into codewords
        val dataBytes = IntArray(totalDataCw)
        var bi = 0
        for (i in 0 until bits.size step 8) {
            if (bi >= totalDataCw) break
            var v = 0; for (b in 0 until 8) v = (v shl 1) or bits[i + b]
            dataBytes[bi++] = v
        }
        // Pad codewords, alternating 0xEC and 0x11
        var padIdx = 0
        while (bi < totalDataCw) { dataBytes[bi++] = if (padIdx % 2 == 0) 0xEC else 0x11; padIdx++ }

        // ── Split and compute ECC ──────────────────────────────────────────────
        val dpb  = spec.dataCodewordsPerBlock
        val blocks = spec.blocks
        // Only V6 has two blocks, split into codewords 0–67 and 68–135, each getting its own 18
        // ECC codewords.
        val dataBlocks = Array(blocks) { b -> dataBytes.copyOfRange(b * dpb, b * dpb + dpb) }
        val eccBlocks  = Array(blocks) { b -> rsComputeEcc(dataBlocks[b], spec.eccCodewordsPerBlock) }

        // Interleave data + ECC
        val interleaved = ArrayList<Int>((totalDataCw + spec.eccCodewordsPerBlock * spec.blocks) * 8 + 7)
        fun appendCw(cw: Int) { for (b in 7 downTo 0) interleaved.add((cw ushr b) and 1) }
        // Takes codeword i from each block in turn, data before ECC, so V6 yields 172 codewords
        // ordered block0[0], block1[0], block0[1], and so on.
        for (i in 0 until dpb) for (b in 0 until blocks) appendCw(dataBlocks[b][i])
        for (i in 0 until spec.eccCodewordsPerBlock) for (b in 0 until blocks) appendCw(eccBlocks[b][i])
        // Seven zero remainder bits make the stream fill every free module in V2–V6; V1 needs
        // none.
        if (spec.version >= 2) repeat(7) { interleaved.add(0) }  // V2–V6 remainder bits

        // ── Build module grid ──────────────────────────────────────────────────
        val size  = spec.size
        val grid  = Array(size) { BooleanArray(size) }
        val reserved = Array(size) { BooleanArray(size) }

        fun setFunction(r: Int, c: Int, dark: Boolean) {
            if (r < 0 || r >= size || c < 0 || c >= size) return
            grid[r][c] = dark; reserved[r][c] = true
        }

        fun drawFinder(row: Int, col: Int) {
            for (dr in -1..7) for (dc in -1..7) {
                val r = row + dr; val c = col + dc
                if (r !in 0 until size || c !in 0 until size) continue
                // Chebyshev distance from the finder centre: rings 0–1 and 3 are dark, ring 2
                // light, and the surrounding separator row and column get −1 and stay light.
                val dist = if (dr in 0..6 && dc in 0..6) maxOf(Math.abs(dr - 3), Math.abs(dc - 3)) else -1
                setFunction(r, c, dist in 0..1 || dist == 3)
            }
        }

        drawFinder(0, 0); drawFinder(0, size - 7); drawFinder(size - 7, 0)

        // Timing runs along row 6 and column 6 between the finders, dark on even indices.
        for (i in 8 until size - 8) {
            if (!reserved[6][i]) setFunction(6, i, i % 2 == 0)
            if (!reserved[i][6]) setFunction(i, 6, i % 2 == 0)
        }

        // Every pairing of centres is tried and those already inside a finder are skipped: in V2
        // (size 25) only (18,18) is drawn. Ring 1 is light; the centre and ring 2 are dark.
        for (row in spec.alignmentCenters) for (col in spec.alignmentCenters) {
            if (reserved[row][col]) continue
            for (dr in -2..2) for (dc in -2..2)
                setFunction(row + dr, col + dc, maxOf(Math.abs(dr), Math.abs(dc)) != 1)
        }

        // Dark module
        setFunction(4 * spec.version + 9, 8, true)

        // Reserve format info areas
        for (i in 0..8) if (i != 6) { reserved[8][i] = true; reserved[i][8] = true }
        // Reserves the bottom-left column-8 strip and top-right row-8 strip, eight modules each,
        // for writeFormatInfo.
        for (i in size - 8 until size) { reserved[8][i] = true; reserved[i][8] = true }

        // Place data + ECC bits
        var upward = true; var bitIdx = 0
        var col = size - 1
        // Walks two-column strips from the right edge, alternating upward and downward; column 6
        // holds vertical timing, so the strip shifts left past it. In each row the right column
        // fills first, and modules left after the stream ends stay light.
        while (col > 0) {
            if (col == 6) col--
            val rows = if (upward) (size - 1 downTo 0) else (0 until size)
            for (row in rows) for (dc in 0..1) {
                val c = col - dc
                if (reserved[row][c]) continue
                grid[row][c] = if (bitIdx < interleaved.size) interleaved[bitIdx++] == 1 else false
            }
            upward = !upward; col -= 2
        }

        // ── Choose best mask ───────────────────────────────────────────────────
        var bestMask = 0; var bestPenalty = Int.MAX_VALUE; var bestGrid: Array<BooleanArray>? = null

        // Each mask flips only unreserved modules of a fresh copy, and format bits are written
        // before scoring so they count; the strict comparison keeps the lower mask on ties.
        for (mask in 0 until 8) {
            val test = Array(size) { r ->
                BooleanArray(size) { c ->
                    if (reserved[r][c]) grid[r][c]
                    else if (maskMatches(mask, r, c)) !grid[r][c] else grid[r][c]
                }
            }
            writeFormatInfo(test, mask)
            val p = computePenalty(test)
            if (p < bestPenalty) { bestPenalty = p; bestMask = mask; bestGrid = test }
        }

        return bestGrid ?: grid.also { writeFormatInfo(it, bestMask) }
    }

    // ── Mask patterns ──────────────────────────────────────────────────────────

    private fun maskMatches(mask: Int, r: Int, c: Int) = when (mask) {
        0 -> (r + c) % 2 == 0
        1 -> r % 2 == 0
        2 -> c % 3 == 0
        3 -> (r + c) % 3 == 0
        4 -> (r / 2 + c / 3) % 2 == 0
        5 -> (r * c) % 2 + (r * c) % 3 == 0
        6 -> ((r * c) % 2 + (r * c) % 3) % 2 == 0
        7 -> ((r + c) % 2 + (r * c) % 3) % 2 == 0
        else -> false
    }

    // ── Format information ─────────────────────────────────────────────────────

    private fun writeFormatInfo(grid: Array<BooleanArray>, mask: Int) {
        val size = grid.size
        // Format = [ECC level L (01)] [mask 3 bits] → 5 bits, then BCH(15,5)
        val data = (0b01 shl 3) or (mask and 7)
        var rem = data shl 10
        // BCH remainder by the generator 0x537: for mask 0, data 8 shifted to 0x2000 reduces to
        // 0x3D6, and after the xor with 0x5412 the 15 bits are 0x77C4.
        for (i in 14 downTo 10) if (rem ushr i and 1 != 0) rem = rem xor (0b10100110111 shl (i - 10))
        val fmtBits = ((data shl 10) or rem) xor 0b101010000010010

        fun bit(i: Int) = (fmtBits ushr i) and 1 != 0

        // Writes each bit twice: down column 8, skipping row 6, with bits 8–14 in rows size−7 to
        // size−1; and along row 8, bits 0–7 from the right edge, then columns 7 and 5 down to 0.
        for (i in 0 until 15) {
            val b = bit(i)
            // Column 8: top-left, then bottom-left
            if (i < 6)       grid[i][8] = b
            else if (i < 8)  grid[i + 1][8] = b
            else             grid[size - 15 + i][8] = b
            // Row 8: top-right, then top-left
            if (i < 8)       grid[8][size - 1 - i] = b
            else if (i < 9)  grid[8][7] = b
            else             grid[8][14 - i] = b
        }
    }

    // ── Penalty ────────────────────────────────────────────────────────────────

    private fun computePenalty(m: Array<BooleanArray>): Int {
        // Lower is better; a run of five scores 3, each extra module adds one (run − 2), and runs
        // are closed at each colour change and at the row end.
        val n = m.size; var score = 0
        // Rule 1: 5+ consecutive same-color in row or column
        for (r in 0 until n) { var run = 1; for (c in 1 until n) { if (m[r][c] == m[r][c-1]) run++ else { if (run >= 5) score += run - 2; run = 1 } }; if (run >= 5) score += run - 2 }
        for (c in 0 until n) { var run = 1; for (r in 1 until n) { if (m[r][c] == m[r-1][c]) run++ else { if (run >= 5) score += run - 2; run = 1 } }; if (run >= 5) score += run - 2 }
        // Rule 2: 2×2 blocks of the same color
        for (r in 0 until n - 1) for (c in 0 until n - 1) {
            val v = m[r][c]
            // Overlapping windows each count, so a solid 3×3 area adds 4 × 3 = 12.
            if (v == m[r][c + 1] && v == m[r + 1][c] && v == m[r + 1][c + 1]) score += 3
        }
        // Rule 4: proportion of dark modules
        val dark = m.sumOf { row -> row.count { it } }
        // Each whole 5% step from half dark costs 10: 45% dark gives |45 − 50| / 5 × 10 = 10,
        // while 46% gives 0 as 4 / 5 rounds down.
        score += Math.abs(dark * 100 / (n * n) - 50) / 5 * 10
        return score
    }

    // ── SVG output ─────────────────────────────────────────────────────────────

    /**
     * Renders the QR code as an SVG string.
     * @param text     Content to encode.
     * @param modulePx Pixel size of one module (default 5).
     * @param quietZone Number of blank modules around the code (default 2).
     */
    fun toSvg(text: String, modulePx: Int = 5, quietZone: Int = 2): String {
        val grid = encode(text)
        val n    = grid.size
        // V1 with the default 2-module quiet zone and 5 px gives (21 + 4) × 5 = 125 px.
        val totalPx = (n + quietZone * 2) * modulePx
        val sb   = StringBuilder()
        for (r in 0 until n) for (c in 0 until n) {
            if (grid[r][c]) {
                val x = (c + quietZone) * modulePx
                val y = (r + quietZone) * modulePx
                // Each dark module becomes one closed square subpath offset by the quiet zone, all
                // in a single path over a white rect.
                sb.append("M${x},${y}h${modulePx}v${modulePx}h-${modulePx}z")
            }
        }
        return """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 $totalPx $totalPx" width="$totalPx" height="$totalPx" shape-rendering="crispEdges"><rect width="$totalPx" height="$totalPx" fill="#ffffff"/><path d="$sb" fill="#000000"/></svg>"""
    }

    // ── Bitmap output ──────────────────────────────────────────────────────────

    /**
     * Renders the QR code as a [Bitmap] (ARGB_8888) at [targetSizePx] × [targetSizePx].
     * @param quietZone  Blank modules around the matrix (default 3).
     * @param targetSizePx  Final bitmap dimension in pixels (default 360).
     */
    fun toBitmap(text: String, targetSizePx: Int = 360, quietZone: Int = 3): Bitmap {
        val grid = encode(text)
        val n    = grid.size
        val pad  = quietZone
        val totalModules = n + pad * 2
        val bmp  = Bitmap.createBitmap(totalModules, totalModules, Bitmap.Config.ARGB_8888)
        for (r in 0 until totalModules) for (c in 0 until totalModules) {
            // Coordinates outside the matrix after shifting by the padding are quiet zone and stay
            // white.
            val dark = r - pad in 0 until n && c - pad in 0 until n && grid[r - pad][c - pad]
            bmp.setPixel(c, r, if (dark) Color.BLACK else Color.WHITE)
        }
        // Scaling with filtering off keeps hard edges; V1 with the default zone is 27 px stretched
        // to 360, about 13.3 px per module, so module widths differ by a pixel.
        val scaled = Bitmap.createScaledBitmap(bmp, targetSizePx, targetSizePx, false)
        // The unscaled bitmap is recycled only when a distinct scaled copy came back.
        if (scaled !== bmp) bmp.recycle()
        return scaled
    }
}
