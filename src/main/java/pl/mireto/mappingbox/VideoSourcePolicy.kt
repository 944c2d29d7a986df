/*
 * Pure decision helpers for choosing where videos come from. They resolve a mode string from saved
 * settings and map a mode to a playlist group. They also decide when to postpone a scan of the
 * tree and when to fall back to local videos after repeated content-URI open failures.
 */
package pl.mireto.mappingbox

import android.content.ContentResolver

object VideoSourcePolicy {
    const val FOLDER = "folder"
    const val SINGLE = "single"
    const val USB_AUTO = "usb_auto"

    /**
     * A recognised saved mode wins. Otherwise a non-blank tree gives FOLDER, a non-blank last URI
     * gives SINGLE, and anything else gives USB_AUTO.
     */
    fun mode(savedMode: String?, tree: String?, lastUri: String?): String = when {
        savedMode != null && (savedMode == FOLDER || savedMode == SINGLE || savedMode == USB_AUTO) -> savedMode
        !tree.isNullOrBlank() -> FOLDER
        !lastUri.isNullOrBlank() -> SINGLE
        else -> USB_AUTO
    }

    /**
     * A saved USB_AUTO blocks SINGLE, so a saved USB_AUTO with lastUri set and no tree gives
     * USB_AUTO.
     */
    fun legacyMode(savedMode: String?, tree: String?, lastUri: String?): String = when {
        !tree.isNullOrBlank() -> FOLDER
        savedMode != USB_AUTO && !lastUri.isNullOrBlank() -> SINGLE
        else -> USB_AUTO
    }

    /**
     * SINGLE and unknown modes give null, as does FOLDER with a null or blank tree.
     */
    fun playlistGroup(mode: String, tree: String?): String? = when (mode) {
        FOLDER -> tree?.takeIf { it.isNotBlank() }
        USB_AUTO -> USB_AUTO
        else -> null
    }

    fun deferSafScan(
        tree: String?,
        forced: Boolean,
        nowMs: Long,
        retryAtMs: Long
    ): Boolean = !forced && !tree.isNullOrBlank() && nowMs < retryAtMs

    /**
     * With the default of 3, two failures stay false even for a content URI with local videos
     * present.
     */
    fun shouldFallbackToLocalAfterOpenFailure(
        selectedScheme: String?,
        openFailures: Int,
        hasLocalVideos: Boolean,
        maxFailures: Int = 3
    ): Boolean =
        selectedScheme == ContentResolver.SCHEME_CONTENT &&
            openFailures >= maxFailures &&
            hasLocalVideos
}
