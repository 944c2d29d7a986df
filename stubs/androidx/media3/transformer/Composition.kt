// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.transformer

/** The export a listener callback belongs to. */
class Composition internal constructor()
