/*
 * Holds the fixed set of downloadable benchmark clips and two preset corner arrays for benchmark
 * runs. BenchmarkConversionCatalog reuses some of these clips by looking up their ids.
 */
package pl.mireto.mappingbox

internal object BenchmarkCatalog {
    /**
     * Six clips with distinct ids. BenchmarkConversionCatalog finds "vp9_720", "h264_1080",
     * "h264_1080_60" and "portrait_1080" with first, which throws if one of them is renamed or
     * removed. Only the last clip sets expectedFps (60), and the others leave it null.
     */
    val clips = listOf(
        BenchmarkClip(
            id = "h264_480",
            label = "H.264 MP4 · 480p",
            codec = "H.264",
            width = 854,
            height = 480,
            url = "https://raw.githubusercontent.com/vibeappspro/dummy-data/main/videos/sample-video-landscape-480p.mp4",
        ),
        BenchmarkClip(
            id = "h264_720",
            label = "H.264 MP4 · 720p",
            codec = "H.264",
            width = 1280,
            height = 720,
            url = "https://raw.githubusercontent.com/vibeappspro/dummy-data/main/videos/sample-video-landscape-720p.mp4",
        ),
        BenchmarkClip(
            id = "h264_1080",
            label = "H.264 MP4 · 1080p",
            codec = "H.264",
            width = 1920,
            height = 1080,
            url = "https://raw.githubusercontent.com/vibeappspro/dummy-data/main/videos/sample-video-landscape-1080p.mp4",
        ),
        BenchmarkClip(
            id = "vp9_720",
            label = "VP9 WebM · 720p",
            codec = "VP9",
            width = 1280,
            height = 720,
            url = "https://raw.githubusercontent.com/vibeappspro/dummy-data/main/videos/sample-video-landscape-720p.webm",
        ),
        BenchmarkClip(
            id = "portrait_1080",
            label = "H.264 MP4 · pion 1080p",
            codec = "H.264",
            width = 1080,
            height = 1920,
            url = "https://raw.githubusercontent.com/vibeappspro/dummy-data/main/videos/sample-video-portrait-1080p.mp4",
        ),
        BenchmarkClip(
            id = "h264_1080_60",
            label = "H.264 MP4 · 1080p / 60 fps",
            codec = "H.264",
            width = 1920,
            height = 1080,
            url = "https://raw.githubusercontent.com/bower-media-samples/big-buck-bunny-1080p-60fps-30s/master/video.mp4",
            expectedFps = 60,
        ),
    )

    /**
     * floatArrayOf builds a new eight-value array on every call, so a caller that changes the
     * returned array does not affect later calls.
     */
    fun corners(enabled: Boolean): FloatArray = if (enabled) {
        floatArrayOf(0.14f, 0.10f, 0.92f, 0.03f, 0.84f, 0.91f, 0.06f, 0.83f)
    } else {
        floatArrayOf(0.100f, 0.070f, 0.885f, 0.070f, 0.885f, 0.870f, 0.100f, 0.870f)
    }

    /**
     * A getter rather than a stored field, so each read calls corners(true) and returns a fresh
     * array.
     */
    val warpedCorners: FloatArray
        get() = corners(enabled = true)
}
