// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.common.util

import android.opengl.EGL14

object GlUtil {
    /** EGL config attributes for an 8-bit RGBA, OpenGL ES 2 renderable surface. */
    @JvmField
    val EGL_CONFIG_ATTRIBUTES_RGBA_8888: IntArray = intArrayOf(
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_DEPTH_SIZE, 0,
        EGL14.EGL_STENCIL_SIZE, 0,
        EGL14.EGL_NONE,
    )

    class GlException(message: String) : Exception(message)
}
