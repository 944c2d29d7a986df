/*
 * Fills app storage with two finished videos, a .part file, notes.mp4, an empty file and a saved
 * display name. It then checks that the scan lists only the two video files, in the order shown,
 * with the saved name.
 */
package pl.mireto.mappingbox

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoLibraryTest {
    @Test
    fun appStorageScanListsFinishedVideosWithSavedNames() {
        val named = Box.storeVideo("video-b.mp4")
        Box.storeVideo("video-a.mp4")
        Box.storeVideo("copy-1.part")
        Box.storeVideo("notes.mp4")
        Box.storeVideo("video-empty.mp4", ByteArray(0))
        // The key for a saved name is the hash of the file Uri's string, so video-b is listed as
        // Aardvark.mp4 and comes first.
        Box.prefs.edit().putString("name_${Uri.fromFile(named).toString().hashCode()}", "Aardvark.mp4").commit()

        val result = VideoRepository.query(Box.app, null)

        assertEquals(SourceScanStatus.Ready, result.status)
        assertEquals(listOf("app:video-b.mp4", "app:video-a.mp4"), result.entries.map { it.id })
        assertEquals(listOf("Aardvark.mp4", "video-a.mp4"), result.entries.map { it.name })
        assertEquals(StorageStrategyPolicy.SourceKind.APP_PRIVATE, result.entries.first().source)
    }
}
