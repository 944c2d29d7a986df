/*
 * Checks converted video files and publishes them durably. check picks one of two single-worker
 * coordinators by the old flag and hands inspect to runBounded with a 60 000 ms timeout. Timeout,
 * cancellation and saturation become failed ConversionCheck codes. inspect moves from cheap checks
 * (file size, Mp4Structure) to track formats, duration, a read of every sample and two decoded
 * frames, returning the first failure code. publish syncs the staged file, renames it through the
 * ConversionFiles transaction, then syncs both directories.
 */
package pl.mireto.mappingbox

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal object ConversionValidation {
    // Current and compatibility validation do not share permits; queue capacity stays bounded.
    private val current = BoundedScanCoordinator(
        maxWorkers = 1,
        workerName = "conversion-current",
    )
    /**
     * Used only when check is called with old = true, and that path runs inspect with strict
     * format checks off.
     */
    private val legacy = BoundedScanCoordinator(
        maxWorkers = 1,
        workerName = "conversion-legacy",
    )

    /**
     * With two threads and a queue of four, at most six tasks are held at once. AbortPolicy makes
     * a seventh throw RejectedExecutionException. The threads are daemons.
     */
    private val dispatch = ThreadPoolExecutor(
        2,
        2,
        30,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(4),
        ThreadFactory { runnable ->
            Thread(runnable, "conversion-validation-dispatch").apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy(),
    )

    fun submit(task: () -> Unit): Boolean = try {
        dispatch.execute(task)
        true
    } catch (_: RejectedExecutionException) {
        // A rejected task is not run at all, and the caller learns that only from this false.
        false
    }

    /**
     * The coordinator's stale signal is OR-ed with the caller's cancelled, so inspect stops for
     * either. An expectedDurationMs of 0 skips the duration comparison.
     */
    fun check(
        file: File,
        expectedDurationMs: Long = 0,
        old: Boolean = false,
        cancelled: () -> Boolean = { false },
    ): ConversionCheck =
        (if (old) legacy else current).runBounded(
            timeoutMs = 60_000,
            cancelled = cancelled,
            timeoutResult = { ConversionCheck(false, "TIMEOUT") },
            cancelledResult = { ConversionCheck(false, "CANCELLED") },
            saturatedResult = { ConversionCheck(false, "VALIDATOR_UNAVAILABLE") },
        ) { stale -> inspect(file, expectedDurationMs, !old) { stale() || cancelled() } }

    private fun inspect(
        file: File,
        expectedMs: Long,
        strict: Boolean,
        cancelled: () -> Boolean,
    ): ConversionCheck {
        if (!file.isFile || file.length() <= 0) return ConversionCheck(false, "EMPTY")
        // A non-null code from Mp4Structure.failure is returned as the failure reason before any
        // extractor is opened.
        Mp4Structure.failure(file)?.let { return ConversionCheck(false, it) }
        val ex = MediaExtractor()
        val mmr = MediaMetadataRetriever()
        return try {
            ex.setDataSource(file.absolutePath)
            // Maps a track index to its sample count. Each selected track is seeded with 0, so a
            // track that never yields a sample fails as EMPTY_TRACK.
            val samples = LinkedHashMap<Int, Int>()
            var duration = 0L
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("video/")) {
                    if (strict && mime != MediaFormat.MIMETYPE_VIDEO_AVC) {
                        return ConversionCheck(false, "VIDEO_FORMAT")
                    }
                    if (f.getInteger(MediaFormat.KEY_WIDTH) <= 0 ||
                        f.getInteger(MediaFormat.KEY_HEIGHT) <= 0
                    ) {
                        return ConversionCheck(false, "DIMENSIONS")
                    }
                    // Widening to Long before multiplying avoids Int overflow. For example,
                    // 3840×2160 = 8,294,400 passes the limit.
                    if (f.getInteger(MediaFormat.KEY_WIDTH).toLong() *
                        f.getInteger(MediaFormat.KEY_HEIGHT) > 8_847_360L
                    ) {
                        return ConversionCheck(false, "DIMENSIONS_LIMIT")
                    }
                    // KEY_DURATION is in microseconds. Only video tracks contribute, and the
                    // longest one wins, so a file whose video reports no duration fails as
                    // NO_VIDEO_DURATION.
                    duration = maxOf(duration, if (f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) else 0L)
                    samples[i] = 0
                    ex.selectTrack(i)
                } else if (mime.startsWith("audio/")) {
                    if (strict && mime != MediaFormat.MIMETYPE_AUDIO_AAC) {
                        return ConversionCheck(false, "AUDIO_FORMAT")
                    }
                    samples[i] = 0
                    ex.selectTrack(i)
                }
            }
            if (duration <= 0L) return ConversionCheck(false, "NO_VIDEO_DURATION")
            // The tolerance is the larger of 250 ms or 1% of the expected duration. For example,
            // expecting 60,000 ms allows 600 ms, so 60,700,000 µs (60,700 ms) fails.
            if (expectedMs > 0 && abs(duration / 1000 - expectedMs) > maxOf(250L, expectedMs / 100)) {
                return ConversionCheck(false, "DURATION_MISMATCH")
            }
            val buffer = ByteBuffer.allocate(8 * 1024 * 1024)
            val started = SystemClock.elapsedRealtime()
            var samplesRead = 0
            // Reads every sample of all selected tracks in interleaved order until
            // sampleTrackIndex returns -1.
            while (ex.sampleTrackIndex >= 0) {
                if (cancelled()) return ConversionCheck(false, "CANCELLED")
                // The 55 s cap keeps the read below the 60 s timeout given to runBounded.
                if (++samplesRead > 2_000_000 || SystemClock.elapsedRealtime() > started + 55_000) {
                    return ConversionCheck(false, "SAMPLE_LIMIT")
                }
                val track = ex.sampleTrackIndex
                buffer.clear()
                val n = ex.readSampleData(buffer, 0)
                if (n <= 0 || n > buffer.capacity()) {
                    return ConversionCheck(false, "INCOMPLETE_SAMPLE")
                }
                samples[track] = (samples[track] ?: 0) + 1
                ex.advance()
            }
            if (samples.isEmpty() || samples.values.any { it == 0 }) {
                return ConversionCheck(false, "EMPTY_TRACK")
            }
            if (cancelled()) return ConversionCheck(false, "CANCELLED")
            mmr.setDataSource(file.absolutePath)
            // Frames are taken at 0 µs and 100 ms before the end. A clip shorter than 100 ms
            // samples time 0 twice.
            for (t in listOf(0L, (duration - 100_000).coerceAtLeast(0L))) {
                val frame = mmr.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST)
                    ?: return ConversionCheck(false, "DECODE_FAILED")
                // Frees each bitmap's pixels immediately rather than holding two full frames.
                frame.recycle()
                if (cancelled()) return ConversionCheck(false, "CANCELLED")
            }
            ConversionCheck(true, "VERIFIED", duration / 1000)
        } catch (_: OutOfMemoryError) {
            ConversionCheck(false, "VALIDATION_MEMORY_LIMIT")
        } catch (_: Exception) {
            ConversionCheck(false, "INVALID_CONTAINER_OR_CODEC")
        } finally {
            // Runs on every early return too, so both native readers are always released.
            ex.release()
            mmr.release()
        }
    }

    @Throws(IOException::class)
    fun publish(transaction: ConversionFiles): File {
        // Append mode leaves the contents intact. The sync flushes the data before the rename, so
        // the published name never points at unflushed bytes.
        FileOutputStream(transaction.staged, true).use { it.fd.sync() }
        val published = transaction.publish { from, to ->
            Os.rename(from.absolutePath, to.absolutePath)
        }
        // Make the atomic name switch crash-durable before reporting success.
        listOf(published.parentFile!!, transaction.staged.parentFile!!).forEach { directory ->
            runCatching {
                // A rename changes both the source and target directory entries, so each directory
                // descriptor is synced.
                val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
                try {
                    Os.fsync(descriptor)
                } finally {
                    Os.close(descriptor)
                }
            }.onFailure {
                // A sync failure is only logged, and publish still returns the renamed file.
                Log.w("MappingBoxConversion", "Directory sync unavailable", it)
            }
        }
        return published
    }
}
