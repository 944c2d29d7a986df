// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.common

import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import androidx.media3.common.util.GlUtil

/** Creates the EGL objects a frame processor renders with. */
interface GlObjectsProvider {
    @Throws(GlUtil.GlException::class)
    fun createEglContext(display: EGLDisplay, openGlVersion: Int, configAttributes: IntArray): EGLContext

    @Throws(GlUtil.GlException::class)
    fun createBuffersForTexture(texId: Int, width: Int, height: Int): GlTextureInfo

    @Throws(GlUtil.GlException::class)
    fun createEglSurface(
        eglDisplay: EGLDisplay,
        surface: Any,
        colorTransfer: Int,
        isEncoderInputSurface: Boolean,
    ): EGLSurface

    @Throws(GlUtil.GlException::class)
    fun createFocusedPlaceholderEglSurface(eglContext: EGLContext, eglDisplay: EGLDisplay): EGLSurface

    @Throws(GlUtil.GlException::class)
    fun release(eglDisplay: EGLDisplay)
}
