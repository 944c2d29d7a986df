/*
 * Lists clips for conversion benchmarks: one MOV clip defined only here plus four clips reused
 * from BenchmarkCatalog.
 */
package pl.mireto.mappingbox

internal object BenchmarkConversionCatalog {
    /**
     * The list is built lazily on first access, and first throws NoSuchElementException if a
     * looked-up id is absent.
     */
    val cases by lazy {
        listOf(
            BenchmarkClip(
                "mov_h264_720",
                "MOV / H.264 720p · QuickTime",
                "H.264",
                1280,
                720,
                "https://raw.githubusercontent.com/vibeappspro/dummy-data/main/videos/sample-video-landscape-720p.mov",
            ),
            BenchmarkCatalog.clips.first { it.id == "vp9_720" },
            BenchmarkCatalog.clips.first { it.id == "h264_1080" },
            BenchmarkCatalog.clips.first { it.id == "h264_1080_60" },
            BenchmarkCatalog.clips.first { it.id == "portrait_1080" },
        )
    }
}
