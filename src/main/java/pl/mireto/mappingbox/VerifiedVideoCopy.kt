/*
 * Copies an input stream into a temporary .part file, hashing each written chunk with SHA-256,
 * then rereads the stored file and compares the two hashes before renaming it to a random
 * video-UUID name. Callbacks report phases: progress after each written chunk, flushing before
 * fsync, verifying before the reread and verifyingProgress during it. Cancellation, thread
 * interruption, low space, empty or wrong-sized output and a hash mismatch all throw IOException,
 * and the finally block deletes the temporary file.
 */
package pl.mireto.mappingbox

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

/** Copies a video into a directory, then re-reads the stored copy to verify it against the written data. */
object VerifiedVideoCopy {
    private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "webm", "mov")

    /**
     * Falls back to mp4 for a null name, a name without a dot or an unlisted extension; "Clip.MKV"
     * gives mkv.
     */
    fun extensionFor(name: String?): String {
        val extension = name?.substringAfterLast('.', "")?.lowercase().orEmpty()
        return if (extension in VIDEO_EXTENSIONS) extension else "mp4"
    }

    fun copy(
        input: InputStream,
        directory: File,
        expectedSize: Long = -1L,
        freeSpace: () -> Long = { directory.usableSpace },
        cancelled: () -> Boolean = { false },
        flushing: () -> Unit = {},
        verifying: () -> Unit = {},
        verifyingProgress: (Long) -> Unit = {},
        extension: String = "mp4",
        progress: (Long) -> Unit = {},
    ): File {
        require(directory.isDirectory || directory.mkdirs()) { "Nie można utworzyć katalogu filmów" }
        // A negative expectedSize means unknown and skips this pre-check; otherwise RESERVE bytes
        // must remain free after the copy.
        if (expectedSize >= 0L && freeSpace() - RESERVE < expectedSize) {
            throw IOException("Za mało miejsca w pamięci odtwarzacza")
        }

        val partial = File.createTempFile("copy-", ".part", directory)
        try {
            val writtenHash = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            partial.outputStream().use { output ->
                val buffer = ByteArray(1 shl 18)
                while (!cancelled() && !Thread.currentThread().isInterrupted) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        flushing()
                        // Forces the written bytes to storage before verification reads them back.
                        output.fd.sync()
                        return@use
                    }
                    if (read == 0) continue
                    // Checked again for every chunk because space can shrink during the copy and
                    // the pre-check is skipped for an unknown size.
                    if (freeSpace() < read + RESERVE) {
                        throw IOException("Za mało miejsca w pamięci odtwarzacza")
                    }
                    output.write(buffer, 0, read)
                    writtenHash.update(buffer, 0, read)
                    copied += read
                    progress(copied)
                }
                // Reached only when the loop stops on cancellation or interruption, since end of
                // input returns from use before this.
                throw IOException("Kopiowanie anulowane")
            }
            if (cancelled() || Thread.currentThread().isInterrupted) throw IOException("Kopiowanie anulowane")
            // With expectedSize 1000, copying 999 or 1001 bytes fails here; with an unknown size
            // only zero bytes fails.
            if (copied == 0L || expectedSize >= 0L && copied != expectedSize) {
                throw IOException("Film jest pusty lub kopia jest niepełna")
            }
            verifying()
            val verifiedHash = MessageDigest.getInstance("SHA-256")
            var verified = 0L
            partial.inputStream().use { stored ->
                val buffer = ByteArray(1 shl 18)
                while (!cancelled() && !Thread.currentThread().isInterrupted) {
                    val read = stored.read(buffer)
                    if (read < 0) break
                    verifiedHash.update(buffer, 0, read)
                    verified += read
                    verifyingProgress(verified)
                }
                if (cancelled() || Thread.currentThread().isInterrupted) throw IOException("Kopiowanie anulowane")
            }
            if (!writtenHash.digest().contentEquals(verifiedHash.digest())) {
                throw IOException("Weryfikacja kopii nie powiodła się")
            }
            // An unlisted extension never reaches the final name; "exe" becomes mp4.
            val safeExtension = extension.takeIf { it in VIDEO_EXTENSIONS } ?: "mp4"
            val finalFile = File(directory, "video-${UUID.randomUUID()}.$safeExtension")
            if (!partial.renameTo(finalFile)) throw IOException("Nie można zatwierdzić kopii")
            return finalFile
        } finally {
            // After a successful rename nothing remains at this path, so this removes only the
            // partial file of a failed copy.
            partial.delete()
        }
    }

    /** Space that must stay free on the device while copying. */
    private const val RESERVE = 64L * 1024L * 1024L
}
