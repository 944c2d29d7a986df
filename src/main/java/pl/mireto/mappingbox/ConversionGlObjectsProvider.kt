/*
 * Wraps another GlObjectsProvider so that EGL context creation can be refused in one narrow case,
 * while texture buffers, surfaces and release all pass straight to the delegate. The refusal
 * decision comes from ConversionGlesPolicy.skipEs3, which is given the declared GLES value, the
 * requested version, and whether the config attributes match Media3's RGBA8888 attributes.
 */
package pl.mireto.mappingbox

import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Log
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.DefaultGlObjectsProvider

/**
 * Delegating [GlObjectsProvider] (by default a [DefaultGlObjectsProvider]). When
 * [ConversionGlesPolicy.skipEs3] matches, [createEglContext] throws before an ES3 context is created,
 * so Media3 falls back to ES2.
 */
@UnstableApi
internal class ConversionGlObjectsProvider(
    private val declaredGles: Int,
    private val delegate: GlObjectsProvider = DefaultGlObjectsProvider(),
) : GlObjectsProvider {

    @Throws(GlUtil.GlException::class)
    override fun createEglContext(
        display: EGLDisplay,
        openGlVersion: Int,
        configAttributes: IntArray,
    ): EGLContext {
        // The array comparison is by content, so only an exact match with
        // GlUtil.EGL_CONFIG_ATTRIBUTES_RGBA_8888 counts as SDR. For example, declaredGles
        // 0x00020000 with version 3 skips, while 0x00030000 does not.
        val skip = ConversionGlesPolicy.skipEs3(
            declaredGles = declaredGles,
            requestedVersion = openGlVersion,
            sdrRgba8888 = configAttributes.contentEquals(GlUtil.EGL_CONFIG_ATTRIBUTES_RGBA_8888),
        )
        if (skip) {
            Log.i(
                "MappingBoxConversion",
                "Using SDR ES2 fallback: declaredGles=0x${declaredGles.toString(16)}",
            )
            // No EGL object has been created when this throws, so nothing needs to be released
            // first.
            throw GlUtil.GlException("ES3 not advertised; select Media3 ES2 fallback without terminating display")
        }
        // Every case the policy does not match reaches the delegate, including every request for
        // version 2.
        return delegate.createEglContext(display, openGlVersion, configAttributes)
    }

    @Throws(GlUtil.GlException::class)
    override fun createBuffersForTexture(texId: Int, width: Int, height: Int): GlTextureInfo =
        delegate.createBuffersForTexture(texId, width, height)

    @Throws(GlUtil.GlException::class)
    override fun createEglSurface(
        eglDisplay: EGLDisplay,
        surface: Any,
        colorTransfer: Int,
        isEncoderInputSurface: Boolean,
    ): EGLSurface = delegate.createEglSurface(eglDisplay, surface, colorTransfer, isEncoderInputSurface)

    @Throws(GlUtil.GlException::class)
    override fun createFocusedPlaceholderEglSurface(eglContext: EGLContext, eglDisplay: EGLDisplay): EGLSurface =
        delegate.createFocusedPlaceholderEglSurface(eglContext, eglDisplay)

    @Throws(GlUtil.GlException::class)
    override fun release(eglDisplay: EGLDisplay) {
        delegate.release(eglDisplay)
    }
}
