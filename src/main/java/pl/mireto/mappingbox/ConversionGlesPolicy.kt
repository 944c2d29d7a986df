package pl.mireto.mappingbox

/**
 * declaredGles uses the GLES major version in the upper 16 bits, so 0x0002_0000 is 2.0. A value of
 * 0 never skips.
 */
internal object ConversionGlesPolicy {
    /**
     * True when caller should supply [ConversionGlObjectsProvider] to skip ES3: an SDR RGBA8888
     * ES3 context is requested while the declared GLES version is at least 2.0 but below 3.0.
     */
    fun skipEs3(
        declaredGles: Int,
        requestedVersion: Int,
        sdrRgba8888: Boolean,
    ): Boolean =
        requestedVersion == 3 &&
            sdrRgba8888 &&
            declaredGles >= 0x0002_0000 &&
            declaredGles < 0x0003_0000
}
