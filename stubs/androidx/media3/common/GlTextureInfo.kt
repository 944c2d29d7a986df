// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.common

/** A texture and its buffers; nothing creates one here, since no renderer is rebuilt. */
class GlTextureInfo private constructor()
