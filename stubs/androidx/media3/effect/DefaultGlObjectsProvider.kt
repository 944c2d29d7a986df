// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.effect

import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.util.GlUtil

/** No GL renderer is rebuilt here, so every request fails with [GlUtil.GlException]. */
class DefaultGlObjectsProvider : GlObjectsProvider {
    override fun createEglContext(display: EGLDisplay, openGlVersion: Int, configAttributes: IntArray): EGLContext =
        unsupported()

    override fun createBuffersForTexture(texId: Int, width: Int, height: Int): GlTextureInfo = unsupported()

    override fun createEglSurface(
        eglDisplay: EGLDisplay,
        surface: Any,
        colorTransfer: Int,
        isEncoderInputSurface: Boolean,
    ): EGLSurface = unsupported()

    override fun createFocusedPlaceholderEglSurface(eglContext: EGLContext, eglDisplay: EGLDisplay): EGLSurface =
        unsupported()

    // Nothing was ever created, so there is nothing to release.
    override fun release(eglDisplay: EGLDisplay) = Unit

    private fun unsupported(): Nothing = throw GlUtil.GlException("No GL renderer in this Media3 stand-in")
}
