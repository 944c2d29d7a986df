// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.transformer

/** Receives the export progress, in percent, from [Transformer.getProgress]. */
class ProgressHolder {
    var progress: Int = 0
}
