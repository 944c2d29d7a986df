/*
 * Serves a single cached update APK through a read-only content URI, and checks candidate APKs
 * against the installed app. openFile and query answer only for pending-update.apk, and insert,
 * delete and update change nothing. Validation reads package info with signing data for both the
 * installed package and the archive. It reduces each to a summary of package name, version code
 * and SHA-256 signer digests, rejects an archive that needs a newer API level, and then returns
 * whatever ApkUpdateValidator decides. hasValidPendingUpdate and cleanupStaleApk run this
 * validation on the cached file.
 */
package pl.mireto.mappingbox

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest

class UpdateApkProvider : ContentProvider() {

    /**
     * There is no setup here, because context is looked up on each call.
     */
    override fun onCreate() = true

    override fun getType(uri: Uri): String? = if (uri.lastPathSegment == APK_FILE_NAME) {
        APK_MIME_TYPE
    } else {
        null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only mode "r" for the one known file name is served. Any other name or mode, such as
        // "rw", gets a FileNotFoundException.
        if (uri.lastPathSegment != APK_FILE_NAME || mode != "r") {
            throw FileNotFoundException("Nieobsługiwany plik aktualizacji.")
        }
        // context can be null before the provider is attached.
        val appContext = context ?: throw FileNotFoundException("Brak kontekstu.")
        val file = apkFile(appContext)
        if (!file.isFile) throw FileNotFoundException("Brak pliku aktualizacji.")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        if (uri.lastPathSegment != APK_FILE_NAME) return null
        val appContext = context ?: return null
        val file = apkFile(appContext)
        if (!file.isFile) return null
        // Without a projection, the cursor offers the display name and size.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns)
        // Unrecognised columns get null, so the row has exactly one value per requested column.
        val values = columns.map { column ->
            when (column) {
                OpenableColumns.DISPLAY_NAME -> APK_FILE_NAME
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }.toTypedArray()
        cursor.addRow(values)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    companion object {
        const val APK_FILE_NAME = "pending-update.apk"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"

        /**
         * The authority is the package name plus ".updateprovider". It has to match the authority
         * this provider is declared under, or the URI will not resolve.
         */
        fun contentUri(context: Context): Uri = Uri.parse(
            "content://${context.packageName}.updateprovider" +
                "/$APK_FILE_NAME",
        )

        fun apkFile(context: Context): File = File(context.cacheDir, APK_FILE_NAME)

        /**
         * Validates a candidate APK before it is trusted by the installer.
         *
         * Returns null when the file is safe to install, or a user-facing (Polish) error message.
         */
        fun validateCandidateApk(context: Context, file: File): String? {
            // A missing or zero-length file is rejected before any package manager call.
            if (!file.isFile || file.length() <= 0L) return "Brak pliku aktualizacji APK."

            val packageManager = context.packageManager
            val packageName = context.packageName
            val installedInfo = readInstalledPackageInfo(packageManager, packageName)
                ?: return "Nie można odczytać podpisu zainstalowanej aplikacji."
            val installed = installedInfo.summarize()
            val candidateInfo = readArchivePackageInfo(packageManager, file.absolutePath)
            // candidate is null when the archive cannot be parsed, and that null is passed on to
            // the validator.
            val candidate = candidateInfo?.summarize()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // minSdkVersion on ApplicationInfo exists from API 24, hence the version guard.
                // Missing info counts as 0, so this check passes and the validator handles that
                // case.
                val minSdk = candidateInfo?.applicationInfo?.minSdkVersion ?: 0
                if (minSdk > Build.VERSION.SDK_INT) {
                    return "Ta wersja APK wymaga nowszego systemu Android (API $minSdk)."
                }
            }

            // An Invalid result's reason becomes the returned message, and Valid maps to null.
            return when (val result = ApkUpdateValidator.validate(installed, candidate)) {
                is ApkUpdateValidator.ValidationResult.Invalid -> result.reason
                is ApkUpdateValidator.ValidationResult.Valid -> null
            }
        }

        /** True when a previously-downloaded APK is still present and passes validation. */
        fun hasValidPendingUpdate(context: Context): Boolean {
            val file = apkFile(context)
            return file.isFile && file.length() > 0L && validateCandidateApk(context, file) == null
        }

        /** Deletes a pending APK that fails validation, if any. */
        fun cleanupStaleApk(context: Context) {
            val file = apkFile(context)
            // Any validation failure deletes the file, including when the installed app's
            // signature cannot be read.
            if (file.exists() && validateCandidateApk(context, file) != null) {
                file.delete()
            }
        }

        private fun readInstalledPackageInfo(pm: PackageManager, packageName: String): PackageInfo? {
            // GET_SIGNING_CERTIFICATES exists from API 28, and older systems use GET_SIGNATURES.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            return runCatching { pm.getPackageInfo(packageName, flags) }.getOrNull()
        }

        private fun readArchivePackageInfo(pm: PackageManager, archivePath: String): PackageInfo? {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            // A failure to parse the archive, or an exception, yields null.
            return runCatching { pm.getPackageArchiveInfo(archivePath, flags) }.getOrNull()
        }

        private fun PackageInfo.summarize(): ApkUpdateValidator.PackageSummary {
            // From API 28 the long version code is read, and earlier the int code is widened to
            // Long.
            val longCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode
            else @Suppress("DEPRECATION") versionCode.toLong()
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signingInfo?.let { info ->
                    if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION") signatures
            }.orEmpty()
            val digests = signers.mapNotNull { sig ->
                runCatching {
                    // Each byte becomes two lowercase hex digits, so a 32-byte hash gives a
                    // 64-character string.
                    val hash = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                    hash.joinToString("") { "%02x".format(it) }
                }.getOrNull()
            }.toSet()
            // A null package name is stored as an empty string.
            return ApkUpdateValidator.PackageSummary(packageName ?: "", longCode, digests)
        }
    }
}
