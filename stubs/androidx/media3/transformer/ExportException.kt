// Stand-in for AndroidX Media3, written here because no registry here serves it: only the
// members that Mapping Box calls.
package androidx.media3.transformer

/** An export failure with a numeric [errorCode] and its readable [errorCodeName]. */
class ExportException internal constructor(
    message: String,
    cause: Throwable?,
    val errorCode: Int,
    val errorCodeName: String,
) : Exception(message, cause)
