/*
 * Manages the file lifecycle of one video conversion. begin takes a lowercase UUID, which names a
 * staging file and a final file under videos. The staging path stays in a process-wide set until
 * publish or discard, so recoverAbandoned deletes only staging files that no live instance still
 * owns. cancel, discard and publish share the instance lock, so publishing fails once a conversion
 * is cancelled, and a published result is never discarded. Older conversion files that lack the
 * verified name count as ready only once a stamp file named by their metadata fingerprint exists.
 */
package pl.mireto.mappingbox

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

/** Conversion output is written to a staging file and only moved into the videos directory
 * after it has been validated; abandoned staging files can be cleared. */
class ConversionFiles private constructor(root: File, id: String) {
    val staged = File(root, "conversion-staging/conversion-$id.part.mp4").also {
        // mkdirs returns false when the directory already exists, so isDirectory covers that case;
        // otherwise construction throws.
        check(it.parentFile!!.mkdirs() || it.parentFile!!.isDirectory)
    }
    val target = File(root, "videos/converted_verified_v1_$id.mp4").also {
        check(it.parentFile!!.mkdirs() || it.parentFile!!.isDirectory)
    }
    init {
        // Registered at construction, before any output is written, so a concurrent
        // recoverAbandoned cannot delete this staging file.
        synchronized(activeStages) { activeStages.add(staged.absolutePath) }
    }
    private var cancelled = false
    private var published = false
    val isCancelled: Boolean @Synchronized get() = cancelled
    val isPublished: Boolean @Synchronized get() = published

    /** Marks the conversion cancelled unless it has already been published. */
    @Synchronized fun cancel(): Boolean = if (published) false else { cancelled = true; true }

    /** Reserves the target file first, then moves the staged file onto it with [atomicallyMove]. */
    @Throws(IOException::class)
    @Synchronized fun publish(atomicallyMove: (File, File) -> Unit): File {
        check(!cancelled && !published) { "Cancelled or already published" }
        // An empty staging file or an existing target fails before anything on disk is touched.
        if (!staged.isFile || staged.length() == 0L || target.exists()) throw IOException("Unsafe publication target")
        // createNewFile reserves the name atomically, so a file created at that path in the
        // meantime makes this call fail instead of being overwritten.
        if (!target.createNewFile()) throw IOException("Publication target already occupied")
        try {
            atomicallyMove(staged, target)
            if (!target.isFile || target.length() <= 0L) throw IOException("Publication incomplete")
        } catch (exception: Exception) {
            // Only a still-empty reservation is removed; published stays false and the staging
            // path stays registered, so discard can still clean up.
            if (target.isFile && target.length() == 0L) target.delete()
            throw exception
        }
        published = true
        synchronized(activeStages) { activeStages.remove(staged.absolutePath) }
        return target
    }

    @Synchronized fun discard() {
        // Once published the staging file has become the target, so discard leaves everything
        // alone.
        if (published) return
        cancelled = true
        staged.delete()
        synchronized(activeStages) { activeStages.remove(staged.absolutePath) }
    }

    companion object {
        private const val uuid = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
        private val readyName = Regex("converted_verified_v1_$uuid\\.mp4")
        private val stageName = Regex("conversion-$uuid\\.part\\.mp4")
        private val activeStages = mutableSetOf<String>()
        fun begin(root: File, id: String = UUID.randomUUID().toString()): ConversionFiles { require(Regex(uuid).matches(id)); return ConversionFiles(root, id) }
        fun isConversion(file: File) = file.name.startsWith("converted_")
        /**
         * Hashes only name, length and modification time, never content: for a.mp4 of 1024 bytes
         * it digests "a.mp4", NUL, "1024", NUL and the timestamp, giving 64 hex chars.
         */
        fun fingerprint(file: File) = MessageDigest.getInstance("SHA-256")
            .digest("${file.name}\u0000${file.length()}\u0000${file.lastModified()}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        private fun stamp(root: File, print: String) = File(root, "conversion-verified/v1/$print.ok")
        /**
         * Any file that does not start with converted_ is ready once it is a non-empty file
         * directly inside videos.
         */
        fun isReady(root: File, file: File) = file.parentFile == File(root, "videos") && file.isFile && file.length() > 0 && (!isConversion(file) || readyName.matches(file.name) || stamp(root, fingerprint(file)).isFile)
        @Throws(IOException::class)
        fun markLegacyVerified(root: File, file: File, before: String): Boolean { if (!file.isFile || fingerprint(file) != before) return false; val mark = stamp(root, before); check(mark.parentFile!!.mkdirs() || mark.parentFile!!.isDirectory); return mark.createNewFile() || mark.isFile }
        fun legacyPending(root: File) = (File(root, "videos").listFiles() ?: emptyArray())
            .filter { it.isFile && isConversion(it) && !isReady(root, it) }
        @Throws(IOException::class)
        fun recoverAbandoned(root: File): Int = synchronized(activeStages) {
            val staging = File(root, "conversion-staging")
            // The lock blocks new registrations during the scan; at most 100 entries are examined
            // per call, and entries whose canonical parent lies outside staging are skipped.
            staging.listFiles().orEmpty().filter { stageName.matches(it.name) }.take(100)
                .count { !activeStages.contains(it.absolutePath) && it.canonicalFile.parentFile == staging.canonicalFile && it.delete() }
        }
    }
}
