/*
 * Checks whether a file is a plausible MP4 by walking its top-level boxes from start to end. It
 * returns null on success or a short failure code otherwise. Each box header gives a size that
 * moves the offset to the next box. The walk must end exactly at the end of the file and must have
 * seen ftyp, moov and mdat.
 */
package pl.mireto.mappingbox

import java.io.File
import java.io.RandomAccessFile

object Mp4Structure {
    private const val MAX_TOP_LEVEL_BOXES = 4096

    fun failure(file: File): String? {
        return try {
            RandomAccessFile(file, "r").use { input ->
                val fileLength = input.length()
                var offset = 0L
                var sequence = 0
                val requiredBoxes = mutableSetOf("ftyp", "moov", "mdat")
                while (offset < fileLength) {
                    if (++sequence > MAX_TOP_LEVEL_BOXES) return "MP4_BOX_HEADER"
                    if (fileLength - offset < 8L) return "MP4_BOX_HEADER"
                    input.seek(offset)
                    // Read as unsigned, so a 32-bit size of 2^31 or more stays positive.
                    var declaredSize = input.readInt().toUInt().toLong()
                    val type = ByteArray(4).also(input::readFully)
                        .toString(Charsets.US_ASCII)
                    // A size of 1 means a 64-bit size follows the type.
                    val headerSize = if (declaredSize == 1L) {
                        if (fileLength - offset < 16L) return "MP4_BOX_HEADER"
                        declaredSize = input.readLong()
                        16L
                    } else {
                        8L
                    }
                    if (declaredSize == 0L) return "MP4_UNFINALIZED_BOX"
                    // This also catches a negative 64-bit size. For example, in a 100-byte file, a
                    // box at offset 0 with size 24 moves the offset to 24, while size 120 fails.
                    if (declaredSize < headerSize || declaredSize > fileLength - offset) {
                        return "MP4_TRUNCATED_BOX"
                    }
                    // Repeated box types are harmless, since removing a type already gone does
                    // nothing.
                    requiredBoxes.remove(type)
                    offset += declaredSize
                }
                // An empty file never enters the loop and ends here as missing boxes.
                if (requiredBoxes.isEmpty()) null else "MP4_MISSING_BOX"
            }
        } catch (e: Exception) {
            "MP4_INVALID_STRUCTURE"
        }
    }
}
