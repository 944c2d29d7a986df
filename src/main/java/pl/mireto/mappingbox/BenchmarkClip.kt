package pl.mireto.mappingbox

/** One downloadable video clip used by benchmark runs. */
internal data class BenchmarkClip(
    val id: String,
    val label: String,
    val codec: String,
    val width: Int,
    val height: Int,
    val url: String,
    val expectedFps: Int? = null,
)
