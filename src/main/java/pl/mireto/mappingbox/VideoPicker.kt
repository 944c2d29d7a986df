/*
 * Turns browse results into picker rows and runs folder browsing off the main thread.
 * loadLevelAsync queues a browse on one background thread, calls VideoRepository.browseLevel, and
 * posts the BrowseLevelResult back to the main looper. buildRows then turns that result into rows:
 * at most one USB notice, then folders, videos and other files, in that order. classifyOtherFile
 * picks icon kinds for non-video files, and formatSourceLabel supplies the source text shown after
 * each name.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object VideoPicker {
    private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
    private val AUDIO_EXTS = setOf("mp3", "wav", "aac", "flac", "ogg", "m4a")
    /**
     * A single-thread executor runs browse requests one at a time, in submission order. Its daemon
     * thread does not keep the process alive, and it is created only on the first loadLevelAsync
     * call.
     */
    private val browseExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "mapping-picker-dispatch").apply { isDaemon = true }
        }
    }
    /**
     * Bound to the main looper, so completion callbacks run on the UI thread rather than the
     * browse thread.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    const val PAGE_SIZE = 14

    enum class FileIconKind(val icon: String) {
        FOLDER("▣"),
        VIDEO("◫"),
        APK("◈"),
        CONFIG("⚙︎"),
        IMAGE("◧"),
        AUDIO("♪"),
        OTHER("▫");

        fun toMenuIconKind(): MenuIconKind {
            return when (this) {
                FOLDER -> MenuIconKind.FOLDER
                VIDEO -> MenuIconKind.VIDEO
                APK -> MenuIconKind.APK
                CONFIG -> MenuIconKind.CONFIG
                IMAGE -> MenuIconKind.IMAGE
                AUDIO -> MenuIconKind.AUDIO
                OTHER -> MenuIconKind.OTHER
            }
        }
    }

    /**
     * In the rows built by buildRows, label is the icon glyph plus body and title is the same body
     * without the icon.
     */
    sealed class PickerRow {
        data class Video(
            val entry: VideoEntry,
            val label: String,
            val title: String = label
        ) : PickerRow()

        data class Folder(
            val node: FolderNode,
            val label: String,
            val title: String = label
        ) : PickerRow()

        data class OtherFile(
            val entry: OtherFileEntry,
            val label: String,
            val title: String = label,
            val iconKind: FileIconKind = FileIconKind.OTHER
        ) : PickerRow()

        data class Notice(
            val label: String,
            val message: String
        ) : PickerRow()
    }

    fun iconForFolder(): String {
        return FileIconKind.FOLDER.icon
    }

    fun iconForVideo(): String {
        return FileIconKind.VIDEO.icon
    }

    /**
     * Branch order decides ties: APK beats CONFIG, which beats IMAGE and then AUDIO. A null MIME
     * type becomes empty, so only the name decides. For example, "Song.MP3" is lowercased to
     * "song.mp3" and classified as AUDIO. A name ending ".apk" is APK even if its MIME type is
     * "image/png".
     */
    fun classifyOtherFile(name: String, mimeType: String? = null): FileIconKind {
        val lower = name.trim().lowercase(Locale.ROOT)
        val mime = mimeType?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return when {
            lower.endsWith(".apk") || mime == "application/vnd.android.package-archive" -> FileIconKind.APK
            lower == "wifi.txt" || lower.endsWith(".mapping") -> FileIconKind.CONFIG
            mime.startsWith("image/") || hasAnyExtension(lower, IMAGE_EXTS) -> FileIconKind.IMAGE
            mime.startsWith("audio/") || hasAnyExtension(lower, AUDIO_EXTS) -> FileIconKind.AUDIO
            else -> FileIconKind.OTHER
        }
    }

    fun iconForOtherFile(name: String, mimeType: String? = null): String {
        return classifyOtherFile(name, mimeType).icon
    }

    /**
     * Slashes are trimmed from each name and empty names are dropped. For example, names "/",
     * "Movies/" and "Clips" give "/Movies/Clips". An empty stack, or one with only root-like
     * names, gives "/".
     */
    fun formatPath(stack: List<FolderNode>): String {
        val names = stack
            .map { it.name.trim('/') }
            .filter { it.isNotEmpty() }
        return if (names.isEmpty()) {
            "/"
        } else {
            "/" + names.joinToString("/")
        }
    }

    /**
     * SAF_TREE and LEGACY_USB are labelled "USB" in both languages. Only APP_PRIVATE and
     * MEDIA_STORE have translated text.
     */
    fun formatSourceLabel(source: StorageStrategyPolicy.SourceKind, english: Boolean): String {
        return when (source) {
            StorageStrategyPolicy.SourceKind.APP_PRIVATE -> if (english) "Player storage" else "Pamięć odtwarzacza"
            StorageStrategyPolicy.SourceKind.SAF_TREE,
            StorageStrategyPolicy.SourceKind.LEGACY_USB -> "USB"
            StorageStrategyPolicy.SourceKind.MEDIA_STORE -> if (english) "Storage / USB" else "Pamięć / USB"
        }
    }

    fun buildRows(
        result: BrowseLevelResult,
        english: Boolean,
        safRestricted: Boolean
    ): List<PickerRow> {
        return buildList {
            // First USB source that failed to scan is shown as a notice row
            val usbStatus = result.perSourceStatus.entries
                .firstOrNull { (source, status) ->
                    (source == StorageStrategyPolicy.SourceKind.SAF_TREE || source == StorageStrategyPolicy.SourceKind.LEGACY_USB) &&
                        (status == SourceScanStatus.TimedOut ||
                            status == SourceScanStatus.ProviderUnavailable ||
                            status == SourceScanStatus.StorageRemoved)
                }
                ?.value
            if (usbStatus != null) {
                val message = usbStatus.describe(english, safRestricted)
                add(PickerRow.Notice(label = "! USB: $message", message = message))
            }

            for (node in result.folders) {
                // Every folder row is tagged "USB", whatever source produced the folder.
                val body = "${node.name}  ·  USB"
                add(PickerRow.Folder(node = node, label = "${iconForFolder()} $body", title = body))
            }

            // Videos sharing a name get their parent folder in the label
            val duplicateNames = result.entries.groupingBy { it.name }.eachCount().filter { it.value > 1 }.keys
            for (entry in result.entries) {
                val sourceLabel = formatSourceLabel(entry.source, english)
                // For example, two entries named "intro.mp4" with parents "A" and "B" become
                // "intro.mp4  ·  A  ·  USB" and "intro.mp4  ·  B  ·  USB". A duplicate with a
                // blank parentLabel keeps the plain form.
                val body = if (entry.name in duplicateNames && entry.parentLabel.isNotBlank()) {
                    "${entry.name}  ·  ${entry.parentLabel}  ·  $sourceLabel"
                } else {
                    "${entry.name}  ·  $sourceLabel"
                }
                add(
                    PickerRow.Video(
                        entry = entry,
                        label = "${iconForVideo()} $body",
                        title = body
                    )
                )
            }

            for (entry in result.otherFiles) {
                val sourceLabel = formatSourceLabel(entry.source, english)
                // The MIME type is passed along, so a file with no known extension can still get
                // an IMAGE or AUDIO icon.
                val kind = classifyOtherFile(entry.name, entry.mimeType)
                val body = "${entry.name}  ·  $sourceLabel"
                add(
                    PickerRow.OtherFile(
                        entry = entry,
                        label = "${kind.icon} $body",
                        title = body,
                        iconKind = kind
                    )
                )
            }
        }
    }

    /**
     * The browse call receives usbOnly and its negation, a fixed 10_000L value, and cancelled::get
     * as a function reading the flag. The callback is posted whenever browseLevel returns, even
     * after cancellation, so onComplete should check cancelled itself.
     */
    fun loadLevelAsync(
        appContext: Context,
        treeUri: String?,
        folder: FolderNode?,
        usbOnly: Boolean,
        forceRefresh: Boolean,
        cancelled: AtomicBoolean,
        signal: CancellationSignal,
        onComplete: (BrowseLevelResult) -> Unit
    ) {
        browseExecutor.execute {
            val result = VideoRepository.browseLevel(
                appContext,
                treeUri,
                folder,
                usbOnly,
                !usbOnly,
                forceRefresh,
                10_000L,
                cancelled::get,
                signal
            )
            mainHandler.post { onComplete(result) }
        }
    }

    /**
     * The name should already be lowercase; classifyOtherFile passes its lowercased form. Only the
     * text after the last dot is compared, so "a.tar.gz" yields "gz". A name with no dot, or one
     * ending in a dot such as "clip.", returns false.
     */
    private fun hasAnyExtension(fileName: String, extensions: Set<String>): Boolean {
        val i = fileName.lastIndexOf('.')
        if (i < 0 || i == fileName.lastIndex) return false
        val ext = fileName.substring(i + 1)
        return ext in extensions
    }
}
