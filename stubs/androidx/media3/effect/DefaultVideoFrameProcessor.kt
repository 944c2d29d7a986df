// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.effect

import androidx.media3.common.GlObjectsProvider

/** Only its factory exists here: the stand-in Transformer remuxes and renders no frames. */
class DefaultVideoFrameProcessor private constructor() {
    class Factory private constructor() {
        class Builder {
            // No renderer is rebuilt, so the provider is accepted and never asked for GL objects.
            fun setGlObjectsProvider(glObjectsProvider: GlObjectsProvider): Builder = this

            fun build(): Factory = Factory()
        }
    }
}
