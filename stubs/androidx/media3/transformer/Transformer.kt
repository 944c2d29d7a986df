// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.transformer

import android.content.ContentResolver
import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.media3.effect.DefaultVideoFrameProcessor
import org.mp4parser.Container
import org.mp4parser.IsoFile
import org.mp4parser.PropertyBoxParserImpl
import org.mp4parser.boxes.UnknownBox
import org.mp4parser.boxes.iso14496.part12.ChunkOffset64BitBox
import org.mp4parser.boxes.iso14496.part12.FileTypeBox
import org.mp4parser.boxes.iso14496.part12.MovieBox
import org.mp4parser.boxes.iso14496.part12.TrackBox
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox
import org.mp4parser.tools.ByteBufferByteChannel
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException

/**
 * Exports one [EditedMediaItem] to an MP4 file. This stand-in does not transcode: on a worker
 * thread it remuxes an MP4/MOV input whose video is H.264 (and audio, if any, AAC) into a new,
 * finalized MP4 through isoparser, and reports to the listeners on the main looper. Any other
 * input ends in [Listener.onError].
 */
class Transformer private constructor(
    private val context: Context,
    private val videoMimeType: String?,
    private val audioMimeType: String?,
    private val listeners: List<Listener>,
) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}

        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(context: Context) {
        private val context = context.applicationContext ?: context
        private var videoMimeType: String? = null
        private var audioMimeType: String? = null
        private val listeners = mutableListOf<Listener>()

        // Samples are copied, never rendered, so the factory is accepted and not used.
        fun setVideoFrameProcessorFactory(factory: DefaultVideoFrameProcessor.Factory): Builder = this

        fun setVideoMimeType(mimeType: String): Builder = apply { videoMimeType = mimeType }

        fun setAudioMimeType(mimeType: String): Builder = apply { audioMimeType = mimeType }

        fun addListener(listener: Listener): Builder = apply { listeners += listener }

        fun build(): Transformer = Transformer(context, videoMimeType, audioMimeType, listeners.toList())
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var started = false

    // Percent done while the export runs, -1 before and after it.
    @Volatile private var progress = -1
    @Volatile private var cancelled = false

    /**
     * Only two states occur here: available while the copy runs, unavailable otherwise. Media3
     * also has not-started and waiting states, which never appear here.
     */
    fun getProgress(progressHolder: ProgressHolder): Int {
        val percent = progress
        if (percent < 0) return PROGRESS_STATE_UNAVAILABLE
        progressHolder.progress = percent
        return PROGRESS_STATE_AVAILABLE
    }

    fun start(editedMediaItem: EditedMediaItem, path: String) {
        // Here a Transformer runs one export in its whole life, so a second start throws even
        // after the first ended. Media3 refuses a start only while an export is in progress.
        check(!started) { "Transformer already started" }
        started = true
        progress = 0
        val output = File(path)
        Thread({
            val outcome = runCatching { remux(editedMediaItem.mediaItem.uri, output) }
            progress = -1
            val error = outcome.exceptionOrNull()?.let {
                it as? ExportException ?: failure(Failure.UNSPECIFIED, it.message ?: it.javaClass.simpleName, it)
            }
            if (cancelled || error != null) output.delete()
            // Listeners are always called on the main looper here, whatever thread called start.
            // Media3 uses the application looper set on its builder, by default that of the thread
            // that built it.
            mainHandler.post {
                // cancel() runs on the main thread too, so nothing is reported after it.
                if (cancelled) return@post
                // Each callback gets a new, empty Composition rather than the one exported. It
                // also gets a result holding only the duration, which is 0 on error, where Media3
                // reports a full result.
                val result = ExportResult(outcome.getOrDefault(0L))
                if (error == null) listeners.forEach { it.onCompleted(Composition(), result) }
                else listeners.forEach { it.onError(Composition(), result, error) }
            }
        }, "transformer-remux").apply { isDaemon = true }.start()
    }

    fun cancel() {
        cancelled = true
        progress = -1
    }

    /** Writes [output] from the input at [uri]; returns the video track's duration in ms. */
    private fun remux(uri: Uri, output: File): Long {
        // Media3 would transcode to another requested format. This copy-only stub fails with a
        // codec error for any video type but H.264, or any audio type but AAC.
        if (videoMimeType != null && videoMimeType != MediaFormat.MIMETYPE_VIDEO_AVC) {
            throw failure(Failure.CODEC_UNSUPPORTED, "Only H.264 video can be exported without transcoding")
        }
        if (audioMimeType != null && audioMimeType != MediaFormat.MIMETYPE_AUDIO_AAC) {
            throw failure(Failure.CODEC_UNSUPPORTED, "Only AAC audio can be exported without transcoding")
        }
        return openInput(uri).use { input ->
            val movie = readMovie(input)
            val tracks = movie.getBoxes(TrackBox::class.java)
            val video = tracks.firstOrNull { handlerType(it) == "vide" }
                ?: throw failure(Failure.INPUT_UNSUPPORTED, "No video track")
            val audio = tracks.firstOrNull { handlerType(it) == "soun" }
            requireCodecs(video, VIDEO_ENTRIES, "H.264")
            if (audio != null) {
                requireCodecs(audio, AUDIO_ENTRIES, "AAC")
                requireAac(audio)
            }
            val kept = listOfNotNull(video, audio)
            val chunks = kept.flatMapIndexed { index, track -> chunksOf(index, track, input.size()) }
                .sortedBy { it.source }
            val dataSize = chunks.sumOf { it.length }
            writeOutput(input, output, movie, kept, chunks, dataSize)
            val header = video.mediaBox.mediaHeaderBox
            if (header.timescale > 0) header.duration * 1000 / header.timescale else 0L
        }
    }

    /**
     * Only plain paths, file Uris and content Uris open here. Any other scheme, such as http,
     * which Media3 can read, fails with an input error.
     */
    private fun openInput(uri: Uri): FileChannel = when (uri.scheme) {
        null, ContentResolver.SCHEME_FILE ->
            FileInputStream(uri.path ?: throw failure(Failure.IO_FAILED, "No path in $uri")).channel
        ContentResolver.SCHEME_CONTENT -> {
            val descriptor = context.contentResolver.openFileDescriptor(uri, "r")
                ?: throw failure(Failure.IO_FAILED, "Cannot open $uri")
            ParcelFileDescriptor.AutoCloseInputStream(descriptor).channel
        }
        else -> throw failure(Failure.INPUT_UNSUPPORTED, "Unsupported Uri scheme: ${uri.scheme}")
    }

    /** Walks the top-level boxes, which must tile the whole file, and parses the one 'moov'. */
    private fun readMovie(input: FileChannel): MovieBox {
        val length = input.size()
        val header = ByteBuffer.allocate(16)
        var offset = 0L
        var movie: MovieBox? = null
        while (offset < length) {
            if (length - offset < 8) throw notMp4()
            readFully(input, header, offset, 8)
            var size = header.getInt(0).toLong() and 0xFFFFFFFFL
            val type = String(header.array(), 4, 4, Charsets.ISO_8859_1)
            var headerSize = 8L
            if (size == 1L) {
                if (length - offset < 16) throw notMp4()
                readFully(input, header, offset, 16)
                size = header.getLong(8)
                headerSize = 16L
            } else if (size == 0L) {
                size = length - offset
            }
            if (size < headerSize || size > length - offset) throw notMp4()
            // Fragmented MP4, which Media3 reads, is refused here. A top-level moof box triggers
            // this during the walk, and an mvex box inside moov triggers it after the walk.
            when (type) {
                "moof" -> throw failure(Failure.INPUT_UNSUPPORTED, "Fragmented MP4 input")
                "moov" -> {
                    if (movie != null) throw notMp4()
                    if (size - headerSize > MAX_MOVIE_BOX) throw failure(Failure.INPUT_UNSUPPORTED, "Movie header too large")
                    val box = ByteBuffer.allocate(size.toInt())
                    readFully(input, box, offset, size.toInt())
                    box.flip()
                    // A QuickTime 'wave' box holds an 'mp4a' atom that isoparser would misread as a
                    // sample entry, so it stays raw and is written back unchanged.
                    val parser = PropertyBoxParserImpl().apply { mapping.setProperty("wave", UNPARSED_BOX) }
                    movie = IsoFile(ByteBufferByteChannel(box), parser).movieBox ?: throw notMp4()
                }
            }
            offset += size
        }
        movie ?: throw notMp4()
        if (movie.boxes.any { it.type == "mvex" }) throw failure(Failure.INPUT_UNSUPPORTED, "Fragmented MP4 input")
        return movie
    }

    private fun handlerType(track: TrackBox): String? = track.mediaBox?.handlerBox?.handlerType

    private fun requireCodecs(track: TrackBox, accepted: Set<String>, name: String) {
        val entries = track.sampleTableBox?.sampleDescriptionBox?.boxes.orEmpty()
        if (entries.isEmpty() || entries.any { it.type !in accepted }) {
            throw failure(Failure.CODEC_UNSUPPORTED, "Not $name: ${entries.joinToString { it.type }}")
        }
    }

    private fun requireAac(track: TrackBox) {
        for (entry in track.sampleTableBox.sampleDescriptionBox.boxes) {
            val children = entry as? Container
            // QuickTime keeps the descriptor inside a 'wave' box, which the movie parse leaves raw.
            val descriptor = children?.getBoxes(ESDescriptorBox::class.java, true).orEmpty().firstOrNull()
                ?: children?.getBoxes(UnknownBox::class.java).orEmpty().firstOrNull { it.type == "wave" }?.let(::waveDescriptor)
            val objectType = descriptor?.esDescriptor?.decoderConfigDescriptor?.objectTypeIndication
            if (objectType !in AAC_OBJECT_TYPES) throw failure(Failure.CODEC_UNSUPPORTED, "Audio is not AAC")
        }
    }

    /** Reads the descriptor from a copy of a QuickTime 'wave' box, whose inner 'mp4a' is no sample entry. */
    private fun waveDescriptor(wave: UnknownBox): ESDescriptorBox? {
        val parser = PropertyBoxParserImpl().apply { mapping.setProperty("mp4a", UNPARSED_BOX) }
        val data = wave.data.duplicate().apply { rewind() }
        return IsoFile(ByteBufferByteChannel(data), parser).getBoxes(ESDescriptorBox::class.java, true).firstOrNull()
    }

    /** The chunks of one track, in its own order, with their places in the input. */
    private fun chunksOf(trackIndex: Int, track: TrackBox, inputLength: Long): List<Chunk> {
        val table = track.sampleTableBox ?: throw tablesBroken()
        val offsets = table.chunkOffsetBox?.chunkOffsets ?: throw tablesBroken()
        val sizes = table.sampleSizeBox ?: throw tablesBroken()
        val samplesPerChunk = table.sampleToChunkBox?.blowup(offsets.size) ?: throw tablesBroken()
        val sampleCount = sizes.sampleCount
        if (sampleCount <= 0) throw tablesBroken()
        var sample = 0
        return offsets.mapIndexed { index, source ->
            var length = 0L
            repeat(samplesPerChunk[index].toInt()) {
                if (sample >= sampleCount) throw tablesBroken()
                length += sizes.getSampleSizeAtIndex(sample++)
            }
            if (source < 0 || source + length > inputLength) throw failure(Failure.INPUT_UNSUPPORTED, "Truncated input")
            Chunk(trackIndex, index, source, length)
        }.also { if (sample.toLong() != sampleCount) throw tablesBroken() }
    }

    /** Writes ftyp, then mdat with the chunks in input order, then the moov that points at them. */
    private fun writeOutput(
        input: FileChannel,
        output: File,
        movie: MovieBox,
        kept: List<TrackBox>,
        chunks: List<Chunk>,
        dataSize: Long,
    ) {
        val fileType = FileTypeBox("isom", 512, listOf("isom", "iso2", "avc1", "mp41"))
        val mdatHeader = ByteBuffer.allocate(if (dataSize + 8 <= 0xFFFFFFFFL) 8 else 16)
        if (mdatHeader.capacity() == 8) mdatHeader.putInt((dataSize + 8).toInt()).put("mdat".toByteArray())
        else mdatHeader.putInt(1).put("mdat".toByteArray()).putLong(dataSize + 16)
        mdatHeader.flip()
        val newOffsets = kept.map { LongArray(it.sampleTableBox.chunkOffsetBox.chunkOffsets.size) }
        RandomAccessFile(output, "rw").channel.use { out ->
            out.truncate(0)
            fileType.getBox(out)
            while (mdatHeader.hasRemaining()) out.write(mdatHeader)
            var copied = 0L
            for (chunk in chunks) {
                if (cancelled) throw CancellationException()
                newOffsets[chunk.track][chunk.index] = out.position()
                var done = 0L
                while (done < chunk.length) {
                    val moved = input.transferTo(chunk.source + done, chunk.length - done, out)
                    if (moved <= 0) throw EOFException("Input ended inside a chunk")
                    done += moved
                }
                copied += chunk.length
                if (dataSize > 0) progress = (copied * 100 / dataSize).toInt()
            }
            kept.forEachIndexed { index, track -> setChunkOffsets(track, newOffsets[index]) }
            // Dropped tracks may be referenced from the kept ones; such references go too.
            kept.forEach { track -> track.boxes = track.boxes.filter { it.type != "tref" } }
            movie.boxes = movie.boxes.filter { box -> box !is TrackBox || kept.any { it === box } }
            movie.getBox(out)
        }
    }

    private fun setChunkOffsets(track: TrackBox, offsets: LongArray) {
        val table = track.sampleTableBox
        val current = table.chunkOffsetBox
        if (current !is ChunkOffset64BitBox && (offsets.maxOrNull() ?: 0L) > 0xFFFFFFFFL) {
            val wide = ChunkOffset64BitBox().apply { chunkOffsets = offsets }
            table.boxes = table.boxes.map { if (it === current) wide else it }
        } else {
            current.chunkOffsets = offsets
        }
    }

    private fun readFully(input: FileChannel, buffer: ByteBuffer, position: Long, count: Int) {
        buffer.clear()
        buffer.limit(count)
        while (buffer.hasRemaining()) {
            if (input.read(buffer, position + buffer.position()) < 0) throw EOFException("Input ended early")
        }
    }

    private class Chunk(val track: Int, val index: Int, val source: Long, val length: Long)

    private enum class Failure(val code: Int) {
        UNSPECIFIED(1000),
        IO_FAILED(2000),
        INPUT_UNSUPPORTED(3000),
        CODEC_UNSUPPORTED(3001),
    }

    private fun failure(kind: Failure, message: String, cause: Throwable? = null): ExportException {
        val code = if (kind == Failure.UNSPECIFIED && cause is IOException) Failure.IO_FAILED else kind
        return ExportException(message, cause, code.code, "ERROR_CODE_${code.name}")
    }

    private fun notMp4() = failure(Failure.INPUT_UNSUPPORTED, "Not an MP4/MOV file")

    private fun tablesBroken() = failure(Failure.INPUT_UNSUPPORTED, "Unsupported or broken sample tables")

    companion object {
        const val PROGRESS_STATE_AVAILABLE = 1
        private const val PROGRESS_STATE_UNAVAILABLE = 0
        private const val MAX_MOVIE_BOX = 64L * 1024 * 1024
        private const val UNPARSED_BOX = "org.mp4parser.boxes.UnknownBox(type)"
        private val VIDEO_ENTRIES = setOf("avc1", "avc3")
        private val AUDIO_ENTRIES = setOf("mp4a")

        // MPEG-4 audio (AAC profiles) and the three MPEG-2 AAC profiles.
        private val AAC_OBJECT_TYPES = setOf(0x40, 0x66, 0x67, 0x68)
    }
}
