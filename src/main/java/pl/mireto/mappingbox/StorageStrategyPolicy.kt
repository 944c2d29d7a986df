/*
 * Turns an SDK level and the grants already held into the list of video sources to scan and the
 * next permission or grant to ask for. Small SDK predicates feed both resolveUsbAccessAction and
 * plan, so the version thresholds stay in one place.
 */
package pl.mireto.mappingbox

/**
 * Pure storage-source planning by SDK level.
 *
 * On sdk 23–28 USB access uses the legacy read permission; on scoped
 * storage it needs a SAF tree grant.
 */
object StorageStrategyPolicy {

    enum class SourceKind {
        APP_PRIVATE,
        SAF_TREE,
        LEGACY_USB,
        MEDIA_STORE
    }

    enum class UsbAccessAction {
        REQUEST_RUNTIME_PERMISSION,
        NO_USB_CONNECTED,
        ALREADY_GRANTED_RESCAN,
        OPEN_REMOVABLE_USB_VOLUME_GRANT
    }

    data class Plan(
        val sources: List<SourceKind>,
        val needsLegacyReadPermission: Boolean,
        val needsSafGrantForUsb: Boolean,
        val safRootRestricted: Boolean,
        val supportsLocalHotspot: Boolean,
        val mediaStoreAccess: MediaStoreAccess
    )

    enum class MediaStoreAccess {
        LEGACY_READ_STORAGE,
        READ_MEDIA_VIDEO,
        USER_SELECTED_OR_ALL
    }

    /**
     * Levels below 23 are neither legacy nor scoped; for example, 22 gets false from both
     * predicates.
     */
    fun isLegacyStorage(sdkInt: Int): Boolean = sdkInt in 23..28

    fun isScopedStorage(sdkInt: Int): Boolean = sdkInt >= 29

    fun isSafRootRestricted(sdkInt: Int): Boolean = sdkInt >= 30

    fun supportsLocalHotspot(sdkInt: Int): Boolean = sdkInt >= 26

    fun requiresLegacyReadPermission(sdkInt: Int): Boolean = isLegacyStorage(sdkInt)

    fun resolveUsbAccessAction(
        sdkInt: Int,
        hasLegacyReadPermission: Boolean,
        hasRemovableUsbVolume: Boolean,
        hasSafTreeGrant: Boolean = false
    ): UsbAccessAction = when {
        isLegacyStorage(sdkInt) -> when {
            // Permission is checked before volume presence, so sdk 27 without permission gets
            // REQUEST_RUNTIME_PERMISSION even when no USB is connected.
            !hasLegacyReadPermission -> UsbAccessAction.REQUEST_RUNTIME_PERMISSION
            !hasRemovableUsbVolume -> UsbAccessAction.NO_USB_CONNECTED
            else -> UsbAccessAction.ALREADY_GRANTED_RESCAN
        }
        // Scoped storage: the USB volume must be granted through SAF.
        hasRemovableUsbVolume -> UsbAccessAction.OPEN_REMOVABLE_USB_VOLUME_GRANT
        else -> UsbAccessAction.NO_USB_CONNECTED
    }

    /**
     * Branches are tried from the top: 34 and later win first, 33 alone gets READ_MEDIA_VIDEO, and
     * every lower level, including pre-23, gets LEGACY_READ_STORAGE.
     */
    fun mediaStoreAccess(sdkInt: Int): MediaStoreAccess = when {
        sdkInt >= 34 -> MediaStoreAccess.USER_SELECTED_OR_ALL
        sdkInt == 33 -> MediaStoreAccess.READ_MEDIA_VIDEO
        else -> MediaStoreAccess.LEGACY_READ_STORAGE
    }

    fun plan(
        sdkInt: Int,
        hasLegacyReadPermission: Boolean,
        hasSafTreeGrant: Boolean,
        hasMediaStorePermission: Boolean = hasLegacyReadPermission && sdkInt < 33,
        usbOnly: Boolean = false,
        includeOptionalMediaStore: Boolean = true
    ): Plan {
        val sources = mutableListOf<SourceKind>()

        if (!usbOnly) {
            sources.add(SourceKind.APP_PRIVATE)
        }

        if (hasSafTreeGrant) {
            sources.add(SourceKind.SAF_TREE)
        }

        if (isLegacyStorage(sdkInt) && hasLegacyReadPermission) {
            sources.add(SourceKind.LEGACY_USB)
        }

        // MEDIA_STORE is never added from 33 up, whatever hasMediaStorePermission says, and
        // usbOnly drops it along with APP_PRIVATE.
        if (!usbOnly && includeOptionalMediaStore && sdkInt < 33 && hasMediaStorePermission) {
            sources.add(SourceKind.MEDIA_STORE)
        }

        val needsLegacyRead = isLegacyStorage(sdkInt) && !hasLegacyReadPermission
        // Under scoped storage only a tree grant counts. On older levels legacy read also covers
        // USB, so sdk 26 with legacy read and no tree grant gives false, while sdk 29 gives true.
        val needsSafForUsb = if (isScopedStorage(sdkInt)) {
            !hasSafTreeGrant
        } else {
            !hasSafTreeGrant && !hasLegacyReadPermission
        }

        return Plan(
            sources = sources,
            needsLegacyReadPermission = needsLegacyRead,
            needsSafGrantForUsb = needsSafForUsb,
            safRootRestricted = isSafRootRestricted(sdkInt),
            supportsLocalHotspot = supportsLocalHotspot(sdkInt),
            mediaStoreAccess = mediaStoreAccess(sdkInt)
        )
    }
}
