/*
 * Serializes a validated calibration into a three-line text (magic, version, comma-joined corner
 * values) and parses it back, refusing anything oversized, differently shaped or rejected by
 * ProjectiveWarp.isValid.
 */
package pl.mireto.mappingbox

object CalibrationBackup {
    private const val magic = "AndroidMappingBoxCalibration"
    private const val version = 1
    const val MAX_BYTES = 16 * 1024

    fun encode(corners: FloatArray): String {
        require(ProjectiveWarp.isValid(corners)) { "Nieprawidłowe narożniki" }
        return buildString {
            appendLine(magic)
            appendLine("version=$version")
            appendLine("corners=${corners.joinToString(",")}")
        }
    }

    fun decode(text: String): FloatArray {
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "Plik kalibracji jest za duży" }
        // Trimming drops the trailing newline left by appendLine, so text from encode yields
        // exactly three lines; extra blank or comment lines make the count differ and are
        // rejected.
        val lines = text.trim().lines()
        if (lines.size != 3 || lines[0] != magic || lines[1] != "version=$version" || !lines[2].startsWith("corners=")) {
            throw IllegalArgumentException("Nieobsługiwany format kalibracji")
        }
        // One unparsable entry fails the whole decode, so a partly read set of corners is never
        // returned.
        val values = lines[2].removePrefix("corners=").split(',').map {
            it.toFloatOrNull() ?: throw IllegalArgumentException("Nieprawidłowa współrzędna")
        }.toFloatArray()
        require(ProjectiveWarp.isValid(values)) { "Nieprawidłowy kształt kalibracji" }
        return values
    }
}
