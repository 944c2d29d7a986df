package pl.mireto.mappingbox

/**
 * Pre-install validation for an uploaded APK: checks package name,
 * version code and signer certificates against the installed app.
 */
object ApkUpdateValidator {

    /** Facts about one APK package. */
    data class PackageSummary(
        val packageName: String,
        val versionCode: Long,
        /** Digests of the signer certificates. */
        val certDigests: Set<String>,
    )

    sealed class ValidationResult {
        object Valid : ValidationResult()
        data class Invalid(val reason: String) : ValidationResult()
    }

    /**
     * @param installed facts about the APK currently running (this app)
     * @param candidate facts about the uploaded APK, or null when
     *   it could not be parsed at all.
     */
    fun validate(installed: PackageSummary, candidate: PackageSummary?): ValidationResult {
        // Checks run in order, and only the first failing reason is reported.
        if (candidate == null) {
            return ValidationResult.Invalid("Plik nie jest prawidłowym pakietem APK.")
        }
        if (candidate.packageName != installed.packageName) {
            return ValidationResult.Invalid(
                "Pakiet APK (${candidate.packageName}) nie pasuje do aplikacji " +
                    "(${installed.packageName})."
            )
        }
        // An equal version code is rejected too, so re-uploading the installed build fails. For
        // example, 42 against 42 is invalid.
        if (candidate.versionCode <= installed.versionCode) {
            return ValidationResult.Invalid(
                "Plik APK ma starszą lub tę samą wersję " +
                    "(kod ${candidate.versionCode} ≤ ${installed.versionCode})."
            )
        }
        val installedDigests = installed.certDigests
        val candidateDigests = candidate.certDigests
        // An empty digest set on either side never matches, so an APK whose signers could not be
        // read is rejected. One shared digest is enough to pass.
        val signerMatches = installedDigests.isNotEmpty() && candidateDigests.isNotEmpty() &&
            installedDigests.intersect(candidateDigests).isNotEmpty()
        if (!signerMatches) {
            return ValidationResult.Invalid(
                "Podpis APK różni się od zainstalowanej aplikacji (np. debug vs release)."
            )
        }
        return ValidationResult.Valid
    }

    /**
     * True when the uploaded APK fails validation and should be cleaned up.
     */
    fun shouldCleanup(installed: PackageSummary, candidate: PackageSummary?): Boolean =
        validate(installed, candidate) is ValidationResult.Invalid
}
