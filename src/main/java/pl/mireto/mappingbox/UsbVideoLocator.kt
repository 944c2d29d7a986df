/*
 * Finds video files either through a Storage Access Framework document tree or by walking raw
 * mount points on legacy-storage Android releases, and labels each outcome with a
 * SourceScanStatus. The two recursive scanners walk breadth-first from a queue of (directory,
 * depth) entries, bounded by depth, directory and entry caps, then dedupe and sort matches through
 * chooseItems before deriving a status. The two level listers read one directory only and split
 * its children into folders, videos and other files, so a browser can descend lazily by passing a
 * returned folder's docIdOrPath back in. Each entry point polls the cancel callback and, once it
 * reports true at a checkpoint, returns an empty Cancelled result instead of partial data.
 */
package pl.mireto.mappingbox

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.RemoteException
import android.provider.DocumentsContract
import java.io.File
import java.util.Locale

/**
 * Finds videos in a SAF tree or on legacy USB mount points, either recursively or one level at a time.
 */
object UsbVideoLocator {

    /**
     * Root is depth 0, so folders found while listing a depth-4 directory are not queued; each one
     * is counted as skipped and marks the scan truncated.
     */
    private const val MAX_DEPTH = 4
    /**
     * Caps how many distinct directories one recursive scan lists; checked before each dequeue.
     */
    private const val MAX_DIRS = 256
    /**
     * Caps rows or files examined across a whole recursive scan, summed over all directories.
     */
    private const val MAX_ENTRIES = 10_000
    /**
     * Per-directory cap for the single-level listers; hitting it adds one to skippedCount however
     * many entries remain.
     */
    private const val MAX_LEVEL_ENTRIES = 1_000

    /**
     * items holds only videos and otherFiles the remaining non-folder entries, while folders carry
     * the ids needed to list the next level.
     */
    data class SingleLevelResult(
        val folders: List<VideoFolderItem>,
        val items: List<VideoLocatorItem>,
        val status: SourceScanStatus,
        val skippedCount: Int = 0,
        val truncated: Boolean = false,
        val otherFiles: List<VideoLocatorItem> = emptyList(),
    )

    /**
     * Result of a recursive scan; skippedCount counts directories left unread or over the depth
     * cap.
     */
    internal data class DetailedResult(
        val items: List<VideoLocatorItem>,
        val status: SourceScanStatus,
        val skippedCount: Int = 0,
        val truncated: Boolean = false,
    )

    /**
     * Search inside SAF folder.
     */
    fun findVideos(
        context: Context,
        tree: Uri,
        cancelled: () -> Boolean = { false },
        signal: CancellationSignal? = null,
    ): List<Pair<String, Uri>> = findVideosDetailed(context, tree, cancelled, signal)
        .items
        .map { it.name to it.uri }

    /**
     * Walks the tree breadth-first, collecting videos with their parent folder's display name, and
     * derives a status in which found files take precedence over any error.
     */
    internal fun findVideosDetailed(
        context: Context,
        tree: Uri,
        cancelled: () -> Boolean = { false },
        signal: CancellationSignal? = null,
    ): DetailedResult {
        if (cancelled()) return DetailedResult(emptyList(), SourceScanStatus.Cancelled)
        // If reading persisted grants throws, access is assumed, so the query itself decides
        // whether permission is missing.
        val hasAccess = runCatching {
            context.contentResolver.persistedUriPermissions.any {
                it.uri == tree && it.isReadPermission
            }
        }.getOrDefault(true)
        if (!hasAccess) return DetailedResult(emptyList(), SourceScanStatus.NeedPermission)
        
        // getTreeDocumentId throws for a Uri that is not a document tree; that is reported as
        // ProviderUnavailable.
        val rootDocId: String = try {
            DocumentsContract.getTreeDocumentId(tree)
        } catch (e: Exception) {
            return DetailedResult(emptyList(), SourceScanStatus.ProviderUnavailable)
        }

        // Each entry is (document id, depth, display name of that folder); the name becomes
        // parentLabel for videos found inside it, and the root gets an empty label.
        val queue = ArrayDeque<Triple<String, Int, String>>()
        queue.add(Triple(rootDocId, 0, ""))
        // Document ids already listed; a repeated id is dropped when dequeued.
        val visited = LinkedHashSet<String>()
        val matches = ArrayList<VideoLocatorItem>()
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        var entries = 0
        var truncated = false
        var skipped = 0
        var needPermission = false
        var unavailable = false
        var providerFailed = false

        while (!cancelled() && queue.isNotEmpty()) {
            // Caps are checked before dequeuing, so unread queued folders remain and the result is
            // flagged truncated.
            if (visited.size >= MAX_DIRS || entries >= MAX_ENTRIES) {
                truncated = true
                break
            }
            val (docId, depth, parentLabel) = queue.removeFirst()
            if (!visited.add(docId)) continue
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
            try {
                // A null cursor is handled in the run block below rather than as an exception.
                SafQuery.query(context, childrenUri, projection, signal)?.use { cursor ->
                    val idIndex = cursor.getColumnIndexOrThrow(projection[0])
                    val nameIndex = cursor.getColumnIndexOrThrow(projection[1])
                    val mimeIndex = cursor.getColumnIndexOrThrow(projection[2])
                    // Size is optional: getColumnIndex yields -1 when the provider omits the
                    // column, and size then stays null.
                    val sizeIndex = cursor.getColumnIndex(projection[3])
                    while (!cancelled() && cursor.moveToNext()) {
                        // Post-increment compares before counting, so with entries at 10,000 the
                        // next row stops the scan and no further rows are read.
                        if (entries++ >= MAX_ENTRIES) {
                            truncated = true
                            break
                        }
                        val childId = cursor.getString(idIndex) ?: continue
                        val name = cursor.getString(nameIndex) ?: continue
                        if (name.startsWith(".")) continue // Skip hidden
                        val mime = cursor.getString(mimeIndex)
                        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                            // A subfolder listed from a depth-3 folder is queued at depth 4; one
                            // seen inside a depth-4 folder is skipped instead.
                            if (depth < MAX_DEPTH) queue.add(Triple(childId, depth + 1, name))
                            else {
                                skipped++
                                truncated = true
                            }
                        } else if (VideoChoice.isVideo(name, mime)) {
                            val size = sizeIndex.takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong)
                            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, childId)
                            matches += VideoLocatorItem(name, uri, parentLabel, size, mime)
                        }
                    }
                } ?: run {
                    // Failure at the root marks the whole source unavailable; failure in a nested
                    // folder only adds to skipped and the walk continues.
                    if (depth == 0) unavailable = true else skipped++
                }
            } catch (e: OperationCanceledException) {
                // Cancellation via the signal discards everything gathered so far.
                return DetailedResult(emptyList(), SourceScanStatus.Cancelled)
            } catch (e: SecurityException) {
                if (depth == 0) needPermission = true else skipped++
            } catch (e: IllegalArgumentException) {
                if (depth == 0) unavailable = true else skipped++
            } catch (e: RemoteException) {
                if (depth == 0) providerFailed = true else skipped++
            } catch (e: Exception) {
                if (depth == 0) unavailable = true else skipped++
            }
        }
        if (cancelled()) return DetailedResult(emptyList(), SourceScanStatus.Cancelled)
        val files = chooseItems(matches)
        // Any found file yields Ready or Truncated regardless of errors; with none, errors rank
        // permission first, then provider failure, then removed storage, and a truncated scan with
        // no videos reports Empty.
        val status = when {
            files.isNotEmpty() && truncated -> SourceScanStatus.Truncated
            files.isNotEmpty() -> SourceScanStatus.Ready
            needPermission -> SourceScanStatus.NeedPermission
            providerFailed -> SourceScanStatus.ProviderUnavailable
            unavailable -> SourceScanStatus.StorageRemoved
            else -> SourceScanStatus.Empty
        }
        return DetailedResult(files, status, skipped, truncated)
    }

    /**
     * Removes duplicate URIs keeping the first, then sorts case-insensitively with case-sensitive
     * name and URI as tie-breakers, so "b.mp4", "a.mp4", "A.mp4" come out as "A.mp4", "a.mp4",
     * "b.mp4".
     */
    private fun chooseItems(matches: List<VideoLocatorItem>): List<VideoLocatorItem> =
        matches.distinctBy { it.uri }.sortedWith(
            compareBy<VideoLocatorItem> { it.name.lowercase(Locale.ROOT) }.thenBy { it.name }.thenBy { it.uri.toString() }
        )

    /**
     * Search on legacy USB storage (/mnt/usb_storage etc).
     */
    fun findLegacyUsbVideos(
        context: Context,
        cancelled: () -> Boolean = { false },
    ): List<Pair<String, Uri>> =
        findLegacyUsbVideosDetailed(context, cancelled)
            .items
            .map { it.name to it.uri }

    /**
     * Same breadth-first walk as the SAF scan but over java.io.File, with file URIs and a status
     * that never reports provider errors.
     */
    internal fun findLegacyUsbVideosDetailed(
        context: Context,
        cancelled: () -> Boolean = { false },
    ): DetailedResult {
        if (cancelled()) return DetailedResult(emptyList(), SourceScanStatus.Cancelled)
        // Only runs where StorageStrategyPolicy reports legacy storage for this SDK level;
        // elsewhere it returns Empty without touching the filesystem.
        if (!StorageStrategyPolicy.isLegacyStorage(Build.VERSION.SDK_INT)) {
            return DetailedResult(emptyList(), SourceScanStatus.Empty)
        }
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return DetailedResult(emptyList(), SourceScanStatus.NeedPermission)
        }
        val roots = mutableListOf<File>()
        // Candidate volumes are the subdirectories of these parents, minus names in
        // EXCLUDED_VOLUME_NAMES.
        listOf("/storage", "/mnt/media_rw", "/mnt/usb_storage").forEach { parent ->
            File(parent).listFiles()
                ?.filter { it.isDirectory && it.name !in EXCLUDED_VOLUME_NAMES }
                ?.let(roots::addAll)
        }
        // These paths are added as roots themselves; /mnt/usb_storage thus contributes both itself
        // and its children, and canonical-path tracking in the loop lists any shared directory
        // once.
        listOf("/mnt/usbhost1", "/mnt/usbhost2", "/mnt/usb_storage").forEach { path ->
            File(path).takeIf { it.isDirectory }?.let(roots::add)
        }
        if (roots.isEmpty()) return DetailedResult(emptyList(), SourceScanStatus.Empty)

        val queue = ArrayDeque<Pair<File, Int>>()
        // Sorting roots by path keeps the walk order, and so which entries fit under the caps,
        // stable between runs.
        roots.sortedBy { it.path }.forEach { queue.add(it to 0) }
        val visited = LinkedHashSet<String>()
        val matches = ArrayList<VideoLocatorItem>()
        var entries = 0
        var truncated = false
        var skipped = 0

        while (!cancelled() && queue.isNotEmpty()) {
            if (visited.size >= MAX_DIRS || entries >= MAX_ENTRIES) {
                truncated = true
                break
            }
            val (directory, depth) = queue.removeFirst()
            // The canonical path resolves links so one mount reached through several paths is
            // listed once; a directory whose path cannot be resolved is counted as skipped.
            val canonical = try {
                directory.canonicalPath
            } catch (e: Exception) {
                skipped++
                continue
            }
            if (!visited.add(canonical)) continue
            // Internal emulated storage and app data are never scanned, even when reached through
            // a link from a USB root.
            if (canonical.startsWith("/storage/emulated") || canonical.startsWith("/data/")) continue
            
            // listFiles returns null for unreadable directories, which are then treated as empty.
            for (file in (directory.listFiles() ?: emptyArray()).sortedBy { it.name }) {
                if (cancelled()) return DetailedResult(emptyList(), SourceScanStatus.Cancelled)
                // Pre-increment with a strict comparison: the 10,001st file stops the inner loop,
                // and the outer loop then ends on the entry check.
                if (++entries > MAX_ENTRIES) {
                    truncated = true
                    break
                }
                if (file.name.startsWith(".")) continue
                if (file.isDirectory) {
                    if (depth < MAX_DEPTH) queue.add(file to depth + 1)
                    else {
                        skipped++
                        truncated = true
                    }
                } else if (file.isFile && file.canRead() && VideoChoice.isVideo(file.name, null)) {
                    // The MIME type is null here, so VideoChoice judges by file name alone, and
                    // the label is the immediate parent directory's name.
                    matches += VideoLocatorItem(
                        file.name,
                        Uri.fromFile(file),
                        file.parentFile?.name.orEmpty(),
                        file.length(),
                        null
                    )
                }
            }
        }
        if (cancelled()) return DetailedResult(emptyList(), SourceScanStatus.Cancelled)
        val files = chooseItems(matches)
        // Without files the result is Empty even when the walk was truncated.
        val status = when {
            files.isNotEmpty() && truncated -> SourceScanStatus.Truncated
            files.isNotEmpty() -> SourceScanStatus.Ready
            else -> SourceScanStatus.Empty
        }
        return DetailedResult(files, status, skipped, truncated)
    }

    /**
     * Lazy loader: scans only one level of a SAF tree (one document id).
     */
    internal fun listSafLevel(
        context: Context,
        tree: Uri,
        folderDocId: String? = null,
        parentLabel: String = "",
        cancelled: () -> Boolean = { false },
        signal: CancellationSignal? = null,
    ): SingleLevelResult {
        // Lists one folder: folderDocId null means the tree root, and parentLabel is stored
        // unchanged on every returned file item.
        if (cancelled()) return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled)
        // Same permission check as findVideosDetailed: a failed lookup counts as access granted.
        val hasAccess = runCatching {
            context.contentResolver.persistedUriPermissions.any {
                it.uri == tree && it.isReadPermission
            }
        }.getOrDefault(true)
        if (!hasAccess) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.NeedPermission)
        }
        val targetDocId: String = try {
            folderDocId ?: DocumentsContract.getTreeDocumentId(tree)
        } catch (e: Exception) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.ProviderUnavailable)
        }
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, targetDocId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        val folders = ArrayList<VideoFolderItem>()
        val files = ArrayList<VideoLocatorItem>()
        val others = ArrayList<VideoLocatorItem>()
        var skipped = 0
        var truncated = false
        var entries = 0
        try {
            // A null cursor here means the volume is gone, and no partial level is returned.
            val cursor = SafQuery.query(context, childrenUri, projection, signal)
                ?: return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.StorageRemoved)
            cursor.use {
                val idIndex = it.getColumnIndexOrThrow(projection[0])
                val nameIndex = it.getColumnIndexOrThrow(projection[1])
                val mimeIndex = it.getColumnIndexOrThrow(projection[2])
                val sizeIndex = it.getColumnIndex(projection[3])
                while (!cancelled() && it.moveToNext()) {
                    // Rows past 1,000 are not read, and skippedCount gains one to mark the cut.
                    if (entries++ >= MAX_LEVEL_ENTRIES) {
                        skipped++
                        truncated = true
                        break
                    }
                    val childId = it.getString(idIndex) ?: continue
                    val name = it.getString(nameIndex) ?: continue
                    if (name.startsWith(".")) continue
                    val mime = it.getString(mimeIndex)
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        // The "saf-dir:" prefix keeps these ids apart from legacy ones, and
                        // docIdOrPath holds the child's document id for a later call as
                        // folderDocId.
                        folders.add(
                            VideoFolderItem(
                                id = "saf-dir:$childId",
                                name = name,
                                source = StorageStrategyPolicy.SourceKind.SAF_TREE,
                                docIdOrPath = childId,
                            )
                        )
                    } else {
                        val size = if (sizeIndex >= 0 && !it.isNull(sizeIndex)) it.getLong(sizeIndex) else null
                        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, childId)
                        val item = VideoLocatorItem(name, uri, parentLabel, size, mime)
                        // Non-video files are kept so a browser can show them alongside videos.
                        if (VideoChoice.isVideo(name, mime)) files.add(item) else others.add(item)
                    }
                }
            }
        } catch (e: OperationCanceledException) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled)
        } catch (e: SecurityException) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.NeedPermission)
        } catch (e: IllegalArgumentException) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.StorageRemoved)
        } catch (e: Exception) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.ProviderUnavailable)
        }
        if (cancelled()) return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled)
        // Folders and other files sort by lowercase name only; videos get the full chooseItems
        // ordering and deduplication.
        val sortedFolders = folders.sortedBy { it.name.lowercase(Locale.ROOT) }
        val sortedFiles = chooseItems(files)
        val sortedOthers = others.sortedBy { it.name.lowercase(Locale.ROOT) }
        val anyVisible = sortedFolders.isNotEmpty() || sortedFiles.isNotEmpty() || sortedOthers.isNotEmpty()
        // A level holding only folders or non-video files still counts as Ready.
        val status = when {
            anyVisible && truncated -> SourceScanStatus.Truncated
            anyVisible -> SourceScanStatus.Ready
            else -> SourceScanStatus.Empty
        }
        return SingleLevelResult(
            folders = sortedFolders,
            items = sortedFiles,
            status = status,
            skippedCount = skipped,
            truncated = truncated,
            otherFiles = sortedOthers,
        )
    }

    /**
     * Lazy loader for legacy USB.
     * directory == null → list roots one level deep.
     * directory != null → list children of that directory.
     */
    internal fun listLegacyLevel(
        context: Context,
        directory: File? = null,
        cancelled: () -> Boolean = { false },
    ): SingleLevelResult {
        // With a null directory it returns the candidate roots as folders; otherwise it lists one
        // directory's children.
        if (cancelled()) return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled)
        if (!StorageStrategyPolicy.isLegacyStorage(Build.VERSION.SDK_INT)) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.Empty)
        }
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.NeedPermission)
        }
        if (directory == null) {
            val roots = mutableListOf<File>()
            listOf("/storage", "/mnt/media_rw", "/mnt/usb_storage").forEach { parent ->
                File(parent).listFiles()?.filter { it.isDirectory && it.name !in EXCLUDED_VOLUME_NAMES }?.let(roots::addAll)
            }
            listOf("/mnt/usbhost1", "/mnt/usbhost2", "/mnt/usb_storage").forEach { path ->
                File(path).takeIf { it.isDirectory }?.let(roots::add)
            }
            // Roots that resolve to one canonical path are merged, keeping the first; an
            // unresolvable root falls back to its raw path as the key.
            val unique = roots.distinctBy { root -> runCatching { root.canonicalPath }.getOrElse { root.path } }
            val sorted = unique.sortedBy { it.name.lowercase(Locale.ROOT) }
            if (sorted.isEmpty()) {
                return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.Empty)
            }
            // A blank file name falls back to the full path so the folder still has a visible
            // label.
            val folders = sorted.map { file ->
                VideoFolderItem(
                    id = "legacy-dir:${file.path}",
                    name = file.name.ifBlank { file.path },
                    source = StorageStrategyPolicy.SourceKind.LEGACY_USB,
                    docIdOrPath = file.path,
                )
            }
            // The root listing applies no entry cap and always reports Ready once any root exists.
            return SingleLevelResult(folders, emptyList(), SourceScanStatus.Ready)
        }
        // A directory whose canonical path cannot be resolved is reported as removed storage.
        val canonical = runCatching { directory.canonicalPath }.getOrNull() ?: return SingleLevelResult(
            emptyList(), emptyList(), SourceScanStatus.StorageRemoved
        )
        // Internal storage and app data are refused here even if a caller passes such a path
        // directly.
        if (canonical.startsWith("/storage/emulated") || canonical.startsWith("/data/")) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.StorageRemoved)
        }
        if (!directory.isDirectory) {
            return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.StorageRemoved)
        }
        val folders = ArrayList<VideoFolderItem>()
        val files = ArrayList<VideoLocatorItem>()
        val others = ArrayList<VideoLocatorItem>()
        var skipped = 0
        var truncated = false
        var entries = 0
        // Listing is pre-sorted by lowercase name, so folders and other files keep that order
        // without a later sort.
        for (file in (directory.listFiles() ?: emptyArray()).sortedBy { it.name.lowercase(Locale.ROOT) }) {
            if (cancelled()) return SingleLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled)
            // Pre-increment with a strict comparison, so the 1,001st child stops the listing.
            if (++entries > MAX_LEVEL_ENTRIES) {
                skipped++
                truncated = true
                break
            }
            if (file.name.startsWith(".")) continue
            if (file.isDirectory) {
                folders.add(
                    VideoFolderItem(
                        id = "legacy-dir:${file.path}",
                        name = file.name,
                        source = StorageStrategyPolicy.SourceKind.LEGACY_USB,
                        docIdOrPath = file.path,
                    )
                )
            } else if (file.isFile && file.canRead()) {
                // The label is this directory's own name, and with a null MIME type VideoChoice
                // decides by file name.
                val item = VideoLocatorItem(file.name, Uri.fromFile(file), directory.name, file.length(), null)
                if (VideoChoice.isVideo(file.name, null)) files.add(item) else others.add(item)
            }
        }
        val anyVisible = folders.isNotEmpty() || files.isNotEmpty() || others.isNotEmpty()
        val status = when {
            anyVisible && truncated -> SourceScanStatus.Truncated
            anyVisible -> SourceScanStatus.Ready
            else -> SourceScanStatus.Empty
        }
        return SingleLevelResult(
            folders = folders,
            items = chooseItems(files),
            status = status,
            skippedCount = skipped,
            truncated = truncated,
            otherFiles = others,
        )
    }

    /**
     * Volume directory names under the scanned parents that are never treated as USB roots.
     */
    private val EXCLUDED_VOLUME_NAMES = setOf("emulated", "self", "sdcard", "sdcard0")
}
