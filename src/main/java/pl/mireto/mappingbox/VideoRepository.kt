/*
 * Lists video entries, folders and other files from the storage sources that
 * StorageStrategyPolicy.plan picks for the device, permissions, tree URI and flags. Each scan runs
 * inside a BoundedScanCoordinator call, which takes a timeout, a cancellation check and fallback
 * results, and hands the scanner a probe to poll. browseLevel returns one folder level: a named
 * folder from its own source, or the root, which merges the local sources with the SAF tree. Only
 * Ready or Truncated levels are cached. query scans every planned source flatly through
 * VideoSourceAdapter implementations and does not cache. Both paths drop duplicates by URI, sort,
 * and reduce per-source statuses to one status with resolveOverallStatus.
 */
package pl.mireto.mappingbox

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import java.io.File

object VideoRepository {

    /**
     * Runs SAF tree browsing and the whole of every query call. It is public, so other callers can
     * share it; browseLevel with forceRefresh resets its backoff.
     */
    val sharedCoordinator = BoundedScanCoordinator(2, 2, 10_000L)

    /**
     * Runs the legacy USB, app-private and MediaStore scans in browseLevel, so that local work
     * never goes through sharedCoordinator.
     */
    private val localCoordinator = BoundedScanCoordinator(2, 2, 8_000L)

    /**
     * Holds only levels whose status is Ready or Truncated. forceRefresh and invalidateBrowseCache
     * always clear it as a whole, never by key.
     */
    private val browseCache = DirectoryBrowseCache<BrowseCacheKey, BrowseLevelResult>(60_000L)

    /**
     * Clears every cached level so that the next browseLevel call rescans. Unlike forceRefresh,
     * this leaves the backoff state of sharedCoordinator alone.
     */
    fun invalidateBrowseCache() {
        browseCache.invalidateAll()
    }

    /**
     * Returns one browse level. A null folder means the root, which is built from the plan; a
     * non-null folder is listed only from its own source, and the plan is not consulted.
     * timeoutMs, cancelled and signal are passed to the scans but are not part of the cache key.
     */
    fun browseLevel(
        context: Context,
        treeUri: String?,
        folder: FolderNode? = null,
        usbOnly: Boolean = false,
        includeOptionalMediaStore: Boolean = true,
        forceRefresh: Boolean = false,
        timeoutMs: Long = 10_000L,
        cancelled: () -> Boolean = { false },
        signal: CancellationSignal? = null,
    ): BrowseLevelResult {
        // A null treeUri becomes an empty string, so null and "" share cache entries. A folder is
        // keyed as source name plus id: a SAF_TREE folder with id "abc" gives "SAF_TREE:abc", and
        // the root gives "<root>".
        val cacheKey = BrowseCacheKey(treeUri.orEmpty(), folder?.let { "${it.source.name}:${it.docIdOrPath}" } ?: "<root>", usbOnly, includeOptionalMediaStore)
        // A forced refresh drops every cached level, not just this key, and resets the shared
        // backoff before scanning.
        if (forceRefresh) {
            browseCache.invalidateAll()
            sharedCoordinator.resetBackoff()
        } else {
            // A hit returns a copy flagged fromCache, so the stored result itself keeps its flag
            // unchanged.
            browseCache.get(cacheKey)?.let { return it.copy(fromCache = true) }
        }
        if (folder != null) {
            val level = when (folder.source) {
                StorageStrategyPolicy.SourceKind.SAF_TREE -> {
                    // If parsing throws, runCatching turns that into null, and the folder gets
                    // NeedPermission without any scan being started.
                    val uri = runCatching { Uri.parse(treeUri) }.getOrNull()
                        ?: return BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.NeedPermission, emptyMap())
                    // The three fallback lambdas give empty results carrying TimedOut, Cancelled
                    // and ProviderUnavailable in place of the scan's own result. The probe passed
                    // to the scanner lets it poll whether to stop.
                    sharedCoordinator.runBounded(
                        sharedCoordinator.nextGeneration(),
                        timeoutMs,
                        cancelled,
                        { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.TimedOut, mapOf(StorageStrategyPolicy.SourceKind.SAF_TREE to SourceScanStatus.TimedOut)) },
                        { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled, emptyMap()) },
                        { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.ProviderUnavailable, mapOf(StorageStrategyPolicy.SourceKind.SAF_TREE to SourceScanStatus.ProviderUnavailable)) },
                    ) { probe ->
                        val result = UsbVideoLocator.listSafLevel(context, uri, folder.docIdOrPath, folder.name, probe, signal)
                        BrowseLevelResult(
                            folders = result.folders.map { FolderNode(it.source, it.docIdOrPath, it.name) },
                            entries = result.items.map { VideoEntry("saf:${it.uri}", it.uri, it.name, StorageStrategyPolicy.SourceKind.SAF_TREE, it.parentLabel, it.size, it.mimeType) },
                            status = result.status,
                            perSourceStatus = mapOf(StorageStrategyPolicy.SourceKind.SAF_TREE to result.status),
                            skippedCount = result.skippedCount,
                            truncated = result.truncated,
                            otherFiles = result.otherFiles.map { OtherFileEntry("saf-other:${it.uri}", it.uri, it.name, StorageStrategyPolicy.SourceKind.SAF_TREE, it.parentLabel, it.size, it.mimeType) },
                        )
                    }
                }
                // Here docIdOrPath is used as a filesystem path. No provider-unavailable fallback
                // is passed, so this call supplies only timeout and cancellation results.
                StorageStrategyPolicy.SourceKind.LEGACY_USB -> {
                    localCoordinator.runBounded(
                        localCoordinator.nextGeneration(),
                        timeoutMs,
                        cancelled,
                        { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.TimedOut, emptyMap()) },
                        { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled, emptyMap()) },
                    ) { probe ->
                        val result = UsbVideoLocator.listLegacyLevel(context, File(folder.docIdOrPath), probe)
                        BrowseLevelResult(
                            folders = result.folders.map { FolderNode(it.source, it.docIdOrPath, it.name) },
                            entries = result.items.map { VideoEntry("legacy:${it.uri}", it.uri, it.name, StorageStrategyPolicy.SourceKind.LEGACY_USB, it.parentLabel, it.size, it.mimeType) },
                            status = result.status,
                            perSourceStatus = mapOf(StorageStrategyPolicy.SourceKind.LEGACY_USB to result.status),
                            skippedCount = result.skippedCount,
                            truncated = result.truncated,
                            otherFiles = result.otherFiles.map { OtherFileEntry("legacy-other:${it.uri}", it.uri, it.name, StorageStrategyPolicy.SourceKind.LEGACY_USB, it.parentLabel, it.size, it.mimeType) },
                        )
                    }
                }
                else -> BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.Empty, emptyMap())
            }
            // Failed levels such as TimedOut or NeedPermission are returned but not cached, so the
            // next call scans again.
            if (level.status == SourceScanStatus.Ready || level.status == SourceScanStatus.Truncated) browseCache.put(cacheKey, level)
            return level
        }

        // Root level. The fourth plan argument is true only when legacy read permission is granted
        // and the SDK is below TIRAMISU.
        val sdkInt = Build.VERSION.SDK_INT
        val hasLegacyRead = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasUsbTree = !treeUri.isNullOrBlank()
        val plan = StorageStrategyPolicy.plan(
            sdkInt,
            hasLegacyRead,
            hasUsbTree,
            hasLegacyRead && sdkInt < Build.VERSION_CODES.TIRAMISU,
            usbOnly,
            includeOptionalMediaStore,
        )

        // These accumulators collect local results first and SAF results second. That order
        // decides which duplicate survives the distinctBy calls below.
        val foldersOut = mutableListOf<FolderNode>()
        val allEntries = mutableListOf<VideoEntry>()
        val allOtherFiles = mutableListOf<OtherFileEntry>()
        val perSource = mutableMapOf<StorageStrategyPolicy.SourceKind, SourceScanStatus>()
        var totalSkipped = 0
        var anyTruncated = false

        // Local sources run on their own coordinator; the SAF tree is browsed separately below.
        val localSources = plan.sources.filter { it != StorageStrategyPolicy.SourceKind.SAF_TREE }
        if (localSources.isNotEmpty()) {
            // All local sources share one bounded call, so a single timeout covers them together.
            // On timeout the result carries an empty per-source map, so no local status reaches
            // perSource.
            val localResult = localCoordinator.runBounded(
                localCoordinator.nextGeneration(),
                timeoutMs,
                cancelled,
                { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.TimedOut, emptyMap()) },
                { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled, emptyMap()) },
            ) { probe ->
                val perSourceState = mutableMapOf<StorageStrategyPolicy.SourceKind, SourceScanStatus>()
                val folderState = mutableListOf<FolderNode>()
                val entryState = mutableListOf<VideoEntry>()
                val otherFileState = mutableListOf<OtherFileEntry>()
                var skippedState = 0
                var truncatedState = false
                for (src in localSources) {
                    // The probe is checked before each source. Breaking keeps the sources already
                    // scanned and still returns the Ready result below.
                    if (probe()) break
                    when (src) {
                        StorageStrategyPolicy.SourceKind.LEGACY_USB -> {
                            // A null directory asks for the legacy root level.
                            val level = UsbVideoLocator.listLegacyLevel(context, null, probe)
                            perSourceState[src] = level.status
                            folderState += level.folders.map { FolderNode(it.source, it.docIdOrPath, it.name) }
                            entryState += level.items.map { VideoEntry("legacy:${it.uri}", it.uri, it.name, src, it.parentLabel, it.size, it.mimeType) }
                            otherFileState += level.otherFiles.map { OtherFileEntry("legacy-other:${it.uri}", it.uri, it.name, src, it.parentLabel, it.size, it.mimeType) }
                            skippedState += level.skippedCount
                            if (level.truncated) truncatedState = true
                        }
                        StorageStrategyPolicy.SourceKind.APP_PRIVATE -> {
                            val outcome = AppPrivateSource.scan(context, treeUri, probe, signal)
                            perSourceState[src] = outcome.status
                            entryState += outcome.entries
                            skippedState += outcome.skippedCount
                            if (outcome.truncated) truncatedState = true
                        }
                        // For MediaStore, only the status, entries and truncated flag are merged
                        // here.
                        StorageStrategyPolicy.SourceKind.MEDIA_STORE -> {
                            val outcome = OptionalMediaStoreAdapter.scan(context, treeUri, probe, signal)
                            perSourceState[src] = outcome.status
                            entryState += outcome.entries
                            if (outcome.truncated) truncatedState = true
                        }
                        else -> Unit
                    }
                }
                // Always Ready here. The real per-source outcomes are in perSourceStatus, and the
                // level status is worked out later by resolveOverallStatus.
                BrowseLevelResult(
                    folders = folderState.toList(),
                    entries = entryState.toList(),
                    status = SourceScanStatus.Ready,
                    perSourceStatus = perSourceState.toMap(),
                    skippedCount = skippedState,
                    truncated = truncatedState,
                    otherFiles = otherFileState.toList(),
                )
            }
            // Cancellation found after the local scan drops every local result and skips the SAF
            // tree completely.
            if (cancelled() || localResult.status == SourceScanStatus.Cancelled) {
                return BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled, emptyMap())
            }
            foldersOut += localResult.folders
            allEntries += localResult.entries
            allOtherFiles += localResult.otherFiles
            perSource.putAll(localResult.perSourceStatus)
            totalSkipped += localResult.skippedCount
            if (localResult.truncated) anyTruncated = true
        }

        // The SAF tree is scanned only when it is planned and a tree URI is set; if the URI fails
        // to parse, it is skipped with no status recorded.
        if (plan.sources.contains(StorageStrategyPolicy.SourceKind.SAF_TREE) && !treeUri.isNullOrBlank()) {
            val uri = runCatching { Uri.parse(treeUri) }.getOrNull()
            if (uri != null) {
                val safOutcome = sharedCoordinator.runBounded(
                    sharedCoordinator.nextGeneration(),
                    timeoutMs,
                    cancelled,
                    { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.TimedOut, mapOf(StorageStrategyPolicy.SourceKind.SAF_TREE to SourceScanStatus.TimedOut)) },
                    { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled, emptyMap()) },
                    { BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.ProviderUnavailable, mapOf(StorageStrategyPolicy.SourceKind.SAF_TREE to SourceScanStatus.ProviderUnavailable)) },
                ) { probe ->
                    val result = UsbVideoLocator.listSafLevel(context, uri, null, "", probe, signal)
                    BrowseLevelResult(
                        folders = result.folders.map { FolderNode(it.source, it.docIdOrPath, it.name) },
                        entries = result.items.map { VideoEntry("saf:${it.uri}", it.uri, it.name, StorageStrategyPolicy.SourceKind.SAF_TREE, it.parentLabel, it.size, it.mimeType) },
                        status = result.status,
                        perSourceStatus = mapOf(StorageStrategyPolicy.SourceKind.SAF_TREE to result.status),
                        skippedCount = result.skippedCount,
                        truncated = result.truncated,
                        otherFiles = result.otherFiles.map { OtherFileEntry("saf-other:${it.uri}", it.uri, it.name, StorageStrategyPolicy.SourceKind.SAF_TREE, it.parentLabel, it.size, it.mimeType) },
                    )
                }
                // A cancelled SAF scan returns no items, but it keeps the local per-source
                // statuses gathered so far.
                if (safOutcome.status == SourceScanStatus.Cancelled) return BrowseLevelResult(emptyList(), emptyList(), SourceScanStatus.Cancelled, perSource)
                perSource.putAll(safOutcome.perSourceStatus)
                foldersOut += safOutcome.folders
                allEntries += safOutcome.entries
                allOtherFiles += safOutcome.otherFiles
                totalSkipped += safOutcome.skippedCount
                if (safOutcome.truncated) anyTruncated = true
            }
        } else if (usbOnly || perSource.isEmpty()) {
            // No USB source was scanned: report the permission the device still needs.
            if (!perSource.containsKey(StorageStrategyPolicy.SourceKind.SAF_TREE) && !perSource.containsKey(StorageStrategyPolicy.SourceKind.LEGACY_USB) && (plan.needsLegacyReadPermission || plan.needsSafGrantForUsb)) {
                // The missing-permission marker goes under SAF_TREE on scoped-storage SDKs and
                // under LEGACY_USB otherwise. It is set only when neither key already holds a
                // status.
                perSource[if (StorageStrategyPolicy.isScopedStorage(sdkInt)) StorageStrategyPolicy.SourceKind.SAF_TREE else StorageStrategyPolicy.SourceKind.LEGACY_USB] = SourceScanStatus.NeedPermission
            }
        }

        // Folders are deduplicated by source plus id, keeping the first one, and sorted by
        // lowercase name only.
        val sortedFolders = foldersOut.distinctBy { "${it.source.name}:${it.docIdOrPath}" }.sortedBy { it.name.lowercase() }
        // The first occurrence of a URI wins. Sorting groups items by source ordinal, then by
        // lowercase name, then by parent label, so "b.mp4" from a lower-ordinal source comes
        // before "a.mp4" from a higher one.
        val sortedEntries = allEntries
            .distinctBy { it.uri.toString() }
            .sortedWith(compareBy<VideoEntry>({ it.source.ordinal }, { it.name.lowercase() }, { it.parentLabel.lowercase() }))
        val sortedOthers = allOtherFiles.distinctBy { it.uri.toString() }.sortedWith(compareBy<OtherFileEntry>({ it.source.ordinal }, { it.name.lowercase() }, { it.parentLabel.lowercase() }))
        // Folders and other files count as content, so a level that holds only subfolders resolves
        // to Ready.
        val overallStatus = resolveOverallStatus(
            hasEntries = sortedEntries.isNotEmpty() || sortedFolders.isNotEmpty() || sortedOthers.isNotEmpty(),
            statuses = perSource.values,
            truncated = anyTruncated,
            usbOnly = usbOnly,
        )
        val result = BrowseLevelResult(sortedFolders, sortedEntries, overallStatus, perSource, totalSkipped, anyTruncated, otherFiles = sortedOthers)
        // Same cache rule as the folder branch: only Ready or Truncated results are stored.
        if (overallStatus == SourceScanStatus.Ready || overallStatus == SourceScanStatus.Truncated) browseCache.put(cacheKey, result)
        return result
    }

    /**
     * Scans all planned sources in one sharedCoordinator call, so one timeout covers the whole
     * run. The result is never cached, and only the timeout and cancellation fallbacks are
     * supplied.
     */
    fun query(
        context: Context,
        treeUri: String?,
        usbOnly: Boolean = false,
        includeOptionalMediaStore: Boolean = true,
        timeoutMs: Long = 10_000L,
        cancelled: () -> Boolean = { false },
        signal: CancellationSignal? = null,
    ): VideoRepositoryResult {
        val sdkInt = Build.VERSION.SDK_INT
        val hasLegacyRead = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasUsbTree = !treeUri.isNullOrBlank()
        val plan = StorageStrategyPolicy.plan(
            sdkInt,
            hasLegacyRead,
            hasUsbTree,
            hasLegacyRead && sdkInt < Build.VERSION_CODES.TIRAMISU,
            usbOnly,
            includeOptionalMediaStore,
        )

        return sharedCoordinator.runBounded(
            sharedCoordinator.nextGeneration(),
            timeoutMs,
            cancelled,
            { VideoRepositoryResult(emptyList(), SourceScanStatus.TimedOut, emptyMap()) },
            { VideoRepositoryResult(emptyList(), SourceScanStatus.Cancelled, emptyMap()) },
        ) { probe ->
            val entries = mutableListOf<VideoEntry>()
            val perSource = mutableMapOf<StorageStrategyPolicy.SourceKind, SourceScanStatus>()
            var totalSkipped = 0
            var anyTruncated = false

            // Sources run in plan order. A positive probe before any source returns no entries but
            // keeps the statuses collected so far.
            for (src in plan.sources) {
                if (probe()) return@runBounded VideoRepositoryResult(emptyList(), SourceScanStatus.Cancelled, perSource)
                // The when expression has no else branch, so it must cover every SourceKind;
                // adding a kind makes this fail to compile until it is mapped to an adapter.
                val adapter: VideoSourceAdapter = when (src) {
                    StorageStrategyPolicy.SourceKind.SAF_TREE -> ScopedStorageAdapter
                    StorageStrategyPolicy.SourceKind.LEGACY_USB -> LegacyStorageAdapter
                    StorageStrategyPolicy.SourceKind.APP_PRIVATE -> AppPrivateSource
                    StorageStrategyPolicy.SourceKind.MEDIA_STORE -> OptionalMediaStoreAdapter
                }
                val outcome = adapter.scan(context, treeUri, probe, signal)
                perSource[src] = outcome.status
                entries += outcome.entries
                totalSkipped += outcome.skippedCount
                if (outcome.truncated) anyTruncated = true
            }

            // This check after the loop means a cancellation during the last source still throws
            // away every entry.
            if (probe()) return@runBounded VideoRepositoryResult(emptyList(), SourceScanStatus.Cancelled, perSource)

            // The permission marker is considered only for USB-only scans or when no source
            // reported. It is set when no SAF or legacy status exists and the plan still needs a
            // legacy permission or a SAF grant.
            if (usbOnly || perSource.isEmpty()) {
                val hasRealUsb = perSource.containsKey(StorageStrategyPolicy.SourceKind.SAF_TREE) || perSource.containsKey(StorageStrategyPolicy.SourceKind.LEGACY_USB)
                if (!hasRealUsb && (plan.needsLegacyReadPermission || plan.needsSafGrantForUsb)) {
                    perSource[if (StorageStrategyPolicy.isScopedStorage(sdkInt)) StorageStrategyPolicy.SourceKind.SAF_TREE else StorageStrategyPolicy.SourceKind.LEGACY_USB] = SourceScanStatus.NeedPermission
                }
            }

            // Same dedupe and order as browseLevel: the first URI wins, then items sort by source
            // ordinal, lowercase name and parent label.
            val deduped = entries
                .distinctBy { it.uri.toString() }
                .sortedWith(
                    compareBy<VideoEntry>({ it.source.ordinal }, { it.name.lowercase() }, { it.parentLabel.lowercase() }),
                )

            val overallStatus = resolveOverallStatus(
                hasEntries = deduped.isNotEmpty(),
                statuses = perSource.values,
                truncated = anyTruncated,
                usbOnly = usbOnly,
            )

            VideoRepositoryResult(
                entries = deduped,
                status = overallStatus,
                perSourceStatus = perSource,
                skippedCount = totalSkipped,
                truncated = anyTruncated,
            )
        }
    }

    /**
     * Checks rules in a fixed order and returns at the first match. Any content beats every
     * failure, and Truncated beats Ready. Without content, Cancelled, then TimedOut, then
     * ProviderUnavailable win if present in any source.
     */
    internal fun resolveOverallStatus(
        hasEntries: Boolean,
        statuses: Collection<SourceScanStatus>,
        truncated: Boolean,
        usbOnly: Boolean = false,
    ): SourceScanStatus {
        if (hasEntries && truncated) return SourceScanStatus.Truncated
        if (hasEntries) return SourceScanStatus.Ready
        if (statuses.contains(SourceScanStatus.Cancelled)) return SourceScanStatus.Cancelled
        if (statuses.contains(SourceScanStatus.TimedOut)) return SourceScanStatus.TimedOut
        if (statuses.contains(SourceScanStatus.ProviderUnavailable)) return SourceScanStatus.ProviderUnavailable
        // In USB-only mode, a single NeedPermission or StorageRemoved is enough, even if other
        // sources reported Empty.
        if (usbOnly && statuses.contains(SourceScanStatus.NeedPermission)) return SourceScanStatus.NeedPermission
        if (usbOnly && statuses.contains(SourceScanStatus.StorageRemoved)) return SourceScanStatus.StorageRemoved
        // Otherwise NeedPermission needs every source to agree. An empty collection skips these
        // all-checks and falls through to Empty.
        if (statuses.isNotEmpty() && statuses.all { it == SourceScanStatus.NeedPermission }) return SourceScanStatus.NeedPermission
        if (statuses.isNotEmpty() && statuses.all { it == SourceScanStatus.StorageRemoved }) return SourceScanStatus.StorageRemoved
        // With {NeedPermission, StorageRemoved} and usbOnly false, neither all-rule matches but
        // there is no Empty, so the result is StorageRemoved; {Empty, StorageRemoved} gives Empty.
        if (statuses.contains(SourceScanStatus.StorageRemoved) && !statuses.contains(SourceScanStatus.Empty)) return SourceScanStatus.StorageRemoved
        return SourceScanStatus.Empty
    }

    /**
     * Data-class equality on these four fields is what makes two browseLevel calls hit the same
     * cache entry.
     */
    private data class BrowseCacheKey(val treeUri: String, val folderKey: String, val usbOnly: Boolean, val includeOptionalMediaStore: Boolean)
}
