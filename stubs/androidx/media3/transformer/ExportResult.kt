// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.transformer

/** [durationMs] is the video track's duration, or 0 when it is not known. */
class ExportResult internal constructor(val durationMs: Long)
