/*
 * Checks the full path of a video conversion through POST /menu. It registers an AVC surface
 * encoder, stores a real H.264 sample, starts the box and waits for playback. It then expects 404
 * for an unknown id, and 200 with conversion running for the stored one. Next it waits for a
 * converted_ entry to appear in the playlist, checks that it is ready and that staging is empty,
 * and plays it. Three shadows stand in for the device's extractor, frame retriever and rename,
 * which Robolectric does not provide usefully.
 */
package pl.mireto.mappingbox

import android.graphics.Bitmap
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.system.Os
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConversionTest.DeviceExtractor::class, ConversionTest.DeviceRetriever::class, ConversionTest.DeviceOs::class])
class ConversionTest {
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var service: PlaybackService

    /**
     * Tears down the activity and service that each test starts, so web servers and players do not
     * carry over between tests.
     */
    @After
    fun stop() {
        activity.destroy()
        service.onDestroy()
    }

    private fun menu(command: String) = Box.menu(service, command)

    @Test
    fun h264VideoIsConvertedPublishedListedAndPlayable() {
        Box.prepareDevice()
        Box.storeVideo("video-sample.mp4", javaClass.getResourceAsStream("/media/sample_h264.mp4")!!.use { it.readBytes() })
        // Without an encoder that accepts surface input for AVC at 160×90, the converter would
        // find no encoder to use.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 90)).build(),
            ).build(),
        )
        val started = Box.start()
        activity = started.first
        service = started.second
        // Commands are sent only once playback has started, so the box is fully up.
        assertTrue(Box.until { service.media?.isPlaying == true })

        // An id matching no playlist or picked entry must be refused before any conversion starts.
        assertEquals(404, menu("""{"action":"convert_video","id":"app:missing.mp4"}""").status)
        val reply = menu("""{"action":"convert_video","id":"app:video-sample.mp4"}""")
        assertEquals(200, reply.status)
        assertTrue(JSONObject(reply.body).getJSONObject("conversion").getBoolean("running"))

        // Up to 20 s, since the conversion runs while the main looper is pumped.
        assertTrue(Box.until(20_000) { service.playlist.any { it.id.startsWith("app:converted_") } })
        val converted = service.playlist.first { it.id.startsWith("app:converted_") }
        assertTrue(ConversionFiles.isReady(service.filesDir, File(converted.uri.path!!)))
        // A null listing counts as empty, so both a missing and an empty staging folder pass.
        assertEquals(emptyList<String>(), File(service.filesDir, "conversion-staging").list().orEmpty().toList())

        val playing = JSONObject(menu("""{"action":"play_local","id":"${converted.id}"}""").body)
        assertEquals(converted.id, playing.getJSONObject("playback").getString("id"))
        // The progress text is compared against its message in the default language.
        assertTrue(playing.getJSONObject("conversion").getString("progress").startsWith("Utworzono converted_"))
        assertTrue(Box.until { service.media?.isPlaying == true })
    }

    /** The device's extractor for the sample: an AVC and an AAC track read to their end, as a real one does. */
    @Implements(MediaExtractor::class)
    class DeviceExtractor {
        /**
         * selected holds the chosen track indices in order. queue is the remaining sample order,
         * one track index per sample.
         */
        private val selected = sortedSetOf<Int>()
        private var queue = ArrayDeque<Int>()

        @Implementation
        fun setDataSource(path: String) {
            if (!File(path).isFile) throw IOException("No file at $path")
        }

        @Implementation
        fun getTrackCount(): Int = TRACKS.size

        @Implementation
        fun getTrackFormat(index: Int): MediaFormat = TRACKS[index].first

        @Implementation
        fun selectTrack(index: Int) {
            selected += index
            // Interleaves samples by number: with video (20 samples) and audio (16) both selected,
            // the queue is 0,1 repeated 16 times, then four 0s, 36 in all. With only track 0
            // selected it is twenty 0s.
            queue = ArrayDeque((0 until TRACKS.maxOf { it.second }).flatMap { n -> selected.filter { n < TRACKS[it].second } })
        }

        /**
         * -1 tells the caller no samples are left.
         */
        @Implementation
        fun getSampleTrackIndex(): Int = queue.firstOrNull() ?: -1

        @Implementation
        fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
            // Every sample is SAMPLE_SIZE zero bytes written at offset; -1 marks the end of the
            // stream.
            if (queue.isEmpty()) return -1
            buffer.position(offset)
            buffer.put(ByteArray(SAMPLE_SIZE))
            return SAMPLE_SIZE
        }

        @Implementation
        fun advance(): Boolean {
            // Drops the current sample and reports whether another one follows.
            queue.removeFirstOrNull()
            return queue.isNotEmpty()
        }

        @Implementation
        fun release() = Unit

        companion object {
            private const val SAMPLE_SIZE = 64
            /**
             * Both tracks state a 2 s duration, matching the sample counts the queue uses.
             */
            private val TRACKS = listOf(
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 90)
                    .apply { setLong(MediaFormat.KEY_DURATION, 2_000_000L) } to 20,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8_000, 1)
                    .apply { setLong(MediaFormat.KEY_DURATION, 2_000_000L) } to 16,
            )
        }
    }

    /** The device's decoder: a frame for any time of an existing file. */
    @Implements(MediaMetadataRetriever::class)
    class DeviceRetriever {
        @Implementation
        fun setDataSource(path: String) {
            require(File(path).isFile) { "No file at $path" }
        }

        /**
         * Returns a 160×90 bitmap for any requested time.
         */
        @Implementation
        fun getFrameAtTime(timeUs: Long, option: Int): Bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)

        @Implementation
        fun release() = Unit
    }

    /** rename(2) as the device's kernel does it: under Robolectric, Os.rename does nothing. */
    @Implements(Os::class)
    class DeviceOs {
        companion object {
            @JvmStatic
            @Implementation
            fun rename(oldPath: String, newPath: String) {
                // An atomic move that replaces the target, so publishing a file behaves like the
                // device's rename.
                Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
