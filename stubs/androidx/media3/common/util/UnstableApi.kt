// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.common.util

/** Marks API that may change between releases. */
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi
