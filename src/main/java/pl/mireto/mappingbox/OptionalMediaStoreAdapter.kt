/*
 * Lists videos from the device media store and returns them with a scan status. It refuses up
 * front on Android 13 and later, or when read-storage permission is not granted. Otherwise it
 * queries video rows sorted case-insensitively by display name, keeps names that
 * VideoChoice.isVideo accepts, and stops at MAX_MEDIA entries. Cancellation comes either through
 * the callback or through the CancellationSignal passed to the query, and failures become outcomes
 * with no entries.
 */
package pl.mireto.mappingbox

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.provider.MediaStore

object OptionalMediaStoreAdapter : VideoSourceAdapter {
    private const val MAX_MEDIA = 500
    override val kind = StorageStrategyPolicy.SourceKind.MEDIA_STORE

    override fun scan(
        context: Context,
        treeUri: String?,
        cancelled: () -> Boolean,
        signal: CancellationSignal?,
    ): SourceScanOutcome {
        // From TIRAMISU onward this returns NeedPermission whatever has been granted, because
        // READ_EXTERNAL_STORAGE is the only permission checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return SourceScanOutcome(emptyList(), SourceScanStatus.NeedPermission)
        }
        return try {
            val entries = mutableListOf<VideoEntry>()
            val projection = arrayOf("", MediaStore.Video.Media.DISPLAY_NAME)
            val cursor = context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "${MediaStore.Video.Media.DISPLAY_NAME} COLLATE NOCASE ASC",
                signal,
            )
            var truncated = false
            cursor?.use {
                val idColumn = it.getColumnIndexOrThrow("")
                val nameColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                while (!cancelled() && it.moveToNext()) {
                    // The limit is checked only after moveToNext has found another row, so
                    // truncated means a 501st row existed, even one the filter would skip; exactly
                    // 500 rows end as Ready.
                    if (entries.size >= MAX_MEDIA) { truncated = true; break }
                    // Rows with a null name are skipped and do not count toward the limit.
                    val name = it.getString(nameColumn) ?: continue
                    if (!VideoChoice.isVideo(name, null)) continue
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        it.getLong(idColumn),
                    )
                    entries += VideoEntry(
                        "media:$uri",
                        uri,
                        name,
                        kind,
                        "",
                        null,
                        null,
                    )
                }
            }
            // Cancellation is checked first, so a cancelled scan reports Cancelled but still
            // returns whatever entries were collected.
            val status = when {
                cancelled() -> SourceScanStatus.Cancelled
                truncated -> SourceScanStatus.Truncated
                entries.isEmpty() -> SourceScanStatus.Empty
                else -> SourceScanStatus.Ready
            }
            SourceScanOutcome(entries, status, truncated = truncated)
        } catch (e: OperationCanceledException) {
            // A cancelled CancellationSignal makes the query throw here, and any partial entries
            // are dropped.
            SourceScanOutcome(emptyList(), SourceScanStatus.Cancelled)
        } catch (e: SecurityException) {
            SourceScanOutcome(emptyList(), SourceScanStatus.NeedPermission)
        } catch (e: Exception) {
            SourceScanOutcome(emptyList(), SourceScanStatus.ProviderUnavailable)
        }
    }
}
