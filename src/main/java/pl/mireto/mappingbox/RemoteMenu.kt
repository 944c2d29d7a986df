/*
 * Serves the box's remote control: one JSON command per call is run, and the whole box is answered
 * back as one JSON object. handle parses the body and runs refresh_video_source, scan_usb and
 * pick_video on the calling thread. Every other action goes through service.onMain into run.
 * handle then reads the fresh state, so each reply shows the command's effect. Refused,
 * JSONException and IllegalArgumentException become an HTTP status line with an {"error": …} body.
 * The copy fields are shared between the copy thread, checkCopy and stateJson. picked links
 * pick_video to the later play_local and convert_video calls.
 */
package pl.mireto.mappingbox

import android.net.Uri
import android.os.CancellationSignal
import android.os.SystemClock
import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The box's remote menu behind GET/POST /menu and MCP: [state] is the box as one JSON object and
 * [handle] runs one `{"action": …}` command, answering with the new state or a 4xx error.
 */
class RemoteMenu(private val service: PlaybackService) {
    /**
     * Carries a full HTTP status line, such as "409 Conflict", together with the message; handle
     * returns both unchanged.
     */
    private class Refused(val status: String, message: String) : Exception(message)

    /**
     * Getters, not stored values, so every use reads the service's current preferences and
     * language.
     */
    private val prefs get() = service.preferences
    private val lang get() = I18n.getLanguage(prefs)

    @Volatile private var copyStage = "brak"
    @Volatile private var copyProgress = 0L
    /**
     * -1 means the size is unknown; stateJson then reports raw bytes instead of a percentage.
     */
    @Volatile private var copyTotal = -1L
    @Volatile private var copyActivityAt = 0L
    /**
     * 0 means no cancel was asked for. A positive value is the elapsedRealtime of the request. It
     * stops touch from changing the stage and makes the copy's cancelled callback return true.
     */
    @Volatile private var copyCancelAt = 0L
    /**
     * Non-null exactly while a copy runs, because it is cleared in the copy's finally block. It is
     * the "running" flag and blocks a second copy.
     */
    @Volatile private var copyThread: Thread? = null
    /** The videos of the last level answered to pick_video; play_local and convert_video take their ids. */
    @Volatile private var picked: List<VideoEntry> = emptyList()

    /**
     * Built on the main thread, so all service and player fields are read there.
     */
    fun state(): String = service.onMain { stateJson().toString() }

    /**
     * Returns the status line and the JSON body. A missing "action" gives an empty string, which
     * falls through to run's else branch as 404.
     */
    fun handle(body: String): Pair<String, String> = try {
        val command = JSONObject(body)
        val result = when (val action = command.optString("action")) {
            // Scans read storage on the web worker; their result reaches the player on the main thread.
            "refresh_video_source" -> service.loadLibrary(play = false)
            "scan_usb" -> scanUsb()
            "pick_video" -> pickVideo(command.optString("folder"))
            else -> service.onMain { run(action, command) }
        }
        // The state is re-parsed from state() after the action. A result of Unit or null leaves it
        // as it is. Any other result, such as pick_video's rows or an exported calibration, is
        // added under "result".
        val state = JSONObject(state())
        "200 OK" to (if (result == Unit || result == null) state else state.put("result", result)).toString()
    } catch (error: Refused) {
        // Keeps the status chosen where the Refused was thrown, for example 404 for an unknown
        // video or 504 for a slow browse.
        error.status to JSONObject().put("error", error.message).toString()
    } catch (error: JSONException) {
        "400 Bad Request" to JSONObject().put("error", error.message ?: "JSON").toString()
    } catch (error: IllegalArgumentException) {
        "400 Bad Request" to JSONObject().put("error", error.message ?: "Nieprawidłowe dane.").toString()
    }

    /**
     * Returning Nothing lets bad and conflict end a branch or stand after ?:, and lets Kotlin
     * smart-cast the values checked before them.
     */
    private fun bad(message: String): Nothing = throw Refused("400 Bad Request", message)

    private fun conflict(message: String): Nothing = throw Refused("409 Conflict", message)

    /**
     * Accepts a JSON number or a numeric string: {"value": 7} and {"value": " 7 "} both give 7. A
     * missing value, or one like "7.5" sent as a string, gives 400.
     */
    private fun JSONObject.int(name: String): Int =
        if (opt(name) is Number) getInt(name) else optString(name).trim().toIntOrNull() ?: bad("Brak liczby: $name")

    /**
     * Every calibration action needs the player screen; without a UI it answers 409.
     */
    private fun editor(): CornerEditor = service.ui?.cornerEditor ?: conflict("Ekran odtwarzacza jest niedostępny.")

    /**
     * Searches the playlist first, then the last picked folder level, so ids from pick_video
     * resolve even outside the playlist. The first match wins.
     */
    private fun entry(id: String): VideoEntry =
        (service.playlist + picked).firstOrNull { it.id == id } ?: throw Refused("404 Not Found", "Nie znaleziono filmu: $id")

    /**
     * Runs on the main thread through handle. It returns null unless a branch sets result.
     */
    private fun run(action: String, command: JSONObject): Any? {
        val player = service.media
        var result: Any? = null
        when (action) {
            "toggle_play" -> {
                // conflict returns Nothing, so player is smart-cast to non-null below.
                if (player == null || !service.ready) conflict("Brak odtwarzanego filmu.")
                if (player.isPlaying) player.pause() else player.start()
                // Read after the toggle, so wantsPlay records the new playing state.
                service.wantsPlay = player.isPlaying
                service.watchdog.reset(SystemClock.elapsedRealtime())
                service.changed()
            }
            "restart" -> {
                // On a master, restart is scheduled by the sync manager instead of seeking
                // locally; a false answer gives 409.
                if (service.syncRole == SyncRole.MASTER) {
                    if (!service.syncManager.scheduleSynchronizedRestart()) conflict("Restart synchronizacji niemożliwy.")
                } else {
                    if (player == null || !service.ready) conflict("Brak odtwarzanego filmu.")
                    // Seeks to 0 and starts, even if the player was paused, so wantsPlay becomes
                    // true.
                    player.seekMediaPlayerCompat(0L)
                    player.start()
                    service.wantsPlay = true
                    service.changed()
                }
            }
            "next_video" -> service.playAt(PlaylistPolicy.next(service.playlist.size, service.index, repeat = true) ?: conflict("Lista filmów jest pusta."))
            "play_local" -> {
                val entry = entry(command.optString("id"))
                // A video picked in a folder plays with that folder as the list.
                if (entry !in service.playlist) service.setPlaylist(picked)
                // When the entry was not in the playlist it came from picked, so after the
                // playlist is replaced it can be found there.
                service.playAt(service.playlist.indexOf(entry))
            }
            "select_playlist" -> {
                // getOrNull gives null for a negative or too-large index, which becomes 400.
                val selected = service.playlist.getOrNull(command.int("index")) ?: bad("Nieprawidłowy indeks listy.")
                // Passes name-entry pairs and gets back the new list with the position to play.
                val (items, position) = PlaylistPolicy.selectFromLibrary(service.playlist.map { it.name to it }, selected)
                service.setPlaylist(items.map { it.second })
                service.playAt(position)
            }
            "set_volume" -> service.setVolume(command.int("value").takeIf { it in 0..100 } ?: bad("Głośność 0..100."))
            "volume_delta" -> service.setVolume((service.volume + command.int("value")).coerceIn(0, 100))
            "copy_to_box" -> startCopy()
            "cancel_copy" -> {
                // Only flags the cancel. The copy thread sees it through its cancelled callback,
                // and checkCopy forces it if ignored.
                if (copyThread == null) conflict("Kopiowanie nie trwa.")
                copyStage = "cancel_requested"
                copyCancelAt = SystemClock.elapsedRealtime()
            }
            "set_corners" -> {
                // Expects exactly eight numbers. Entries that are not numbers become NaN before
                // validation, so they go through ProjectiveWarp.isValid with the rest.
                val values = command.optJSONArray("corners") ?: bad("Brak narożników.")
                val corners = FloatArray(values.length()) { values.optDouble(it, Double.NaN).toFloat() }
                if (corners.size != 8 || !ProjectiveWarp.isValid(corners)) bad("Nieprawidłowe narożniki.")
                editor().points = corners
            }
            "nudge_corner" -> {
                val dx = command.optDouble("dx", 0.0).toFloat()
                val dy = command.optDouble("dy", 0.0).toFloat()
                // Each nudge is limited to 500 px on either axis before the editor is asked.
                if (kotlin.math.abs(dx) > 500f || kotlin.math.abs(dy) > 500f) bad("Przesunięcie do 500 px.")
                // The editor returns false to refuse the corner index or the move, which becomes
                // 400.
                if (!editor().nudgeCorner(command.int("corner"), dx, dy)) bad("Nieprawidłowe przesunięcie narożnika.")
            }
            "reset_rect" -> editor().points = ProjectiveWarp.UNIT_QUAD
            "undo_calibration" -> editor().points = service.ui?.previousCorners ?: conflict("Brak zmiany do cofnięcia.")
            "beta_save_preset" -> {
                // presetPrefKey returns null for a slot it does not accept, which gives 400.
                val key = BetaFeatures.presetPrefKey(command.int("slot")) ?: bad("Nieprawidłowy slot.")
                prefs.edit().putString(key, BetaFeatures.encodePreset(editor().points)).apply()
            }
            "beta_load_preset" -> {
                val key = BetaFeatures.presetPrefKey(command.int("slot")) ?: bad("Nieprawidłowy slot.")
                // A slot with no stored or decodable preset gives 409.
                editor().points = BetaFeatures.decodePreset(prefs.getString(key, null)) ?: conflict("Pusty slot.")
            }
            "beta_toggle_blackout", "beta_toggle_flip_h", "beta_toggle_flip_v", "beta_toggle_black_floor", "beta_toggle_trigger" -> {
                // For example "beta_toggle_flip_h" becomes "beta_flip_h", the key that stateJson
                // reads. An unset key counts as false, so the first toggle turns it on.
                val key = "beta_" + action.removePrefix("beta_toggle_")
                prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).apply()
            }
            "beta_set_pattern" -> prefs.edit().putString("beta_pattern", TestPattern.fromId(command.optString("pattern")).id).apply()
            "beta_cycle_pattern" -> prefs.edit().putString("beta_pattern", pattern().next().id).apply()
            "beta_set_soft_edge" -> prefs.edit().putInt("beta_soft_edge", BetaFeatures.normalizeSoftEdge(command.int("percent"))).apply()
            "beta_set_brightness" -> prefs.edit().putInt("beta_brightness", BetaFeatures.normalizeBrightness(command.int("percent"))).apply()
            "beta_set_contrast" -> prefs.edit().putInt("beta_contrast", BetaFeatures.normalizeContrast(command.int("percent"))).apply()
            "beta_set_bg_halo" -> prefs.edit().putInt("beta_bg_halo", BetaFeatures.normalizeBgHalo(command.int("percent"))).apply()
            "beta_set_bg_color" -> {
                // With "color" given, the value must pass normalizeHexColor or the answer is 400.
                // Without it, the colour after the stored one (or after the default) is chosen.
                val color = if (command.has("color")) BetaFeatures.normalizeHexColor(command.optString("color")) ?: bad("Nieprawidłowy kolor.")
                else BetaFeatures.nextBgHex(prefs.getString("beta_bg_color", BetaFeatures.DEFAULT_BG_COLOR))
                prefs.edit().putString("beta_bg_color", color).apply()
            }
            "beta_trigger_fire" -> {
                // Needs the trigger switched on. The wall-clock fire time is stored, then the
                // restart action runs with the same command, so its master and non-master rules
                // and its 409s apply.
                if (!prefs.getBoolean("beta_trigger", false)) conflict("Wyzwalacz jest wyłączony.")
                prefs.edit().putLong("beta_trigger_fired_at", System.currentTimeMillis()).apply()
                run("restart", command)
            }
            "beta_toggle_dual_video" -> {
                // Only enabling is checked: dualPair must find a pair, or a localized 409 is
                // given. Disabling always succeeds.
                val enable = !prefs.getBoolean(BetaFeatures.DUAL_VIDEO_PREF_KEY, false)
                if (enable) dualPair() ?: conflict(BetaFeatures.dualVideoRequirementMsg(lang))
                prefs.edit().putBoolean(BetaFeatures.DUAL_VIDEO_PREF_KEY, enable).apply()
            }
            "sync_refresh" -> service.syncManager.refreshNow()
            "sync_restart" -> if (!service.syncManager.scheduleSynchronizedRestart()) conflict("Restart synchronizacji wymaga roli Master.")
            "sync_tuning" -> service.syncManager.setTuning(
                command.optInt("offsetMs", service.syncManager.tuningOffsetMs()),
                command.optBoolean("adaptive", service.syncManager.isAdaptiveEnabled()),
            )
            "toggle_osd" -> service.setOsdVisible(!service.osdVisible)
            "show_osd" -> service.setOsdVisible(true)
            "hide_osd" -> service.setOsdVisible(false)
            "set_box_page" -> {
                val page = command.optString("value")
                // An unknown page id is detected by tabLabel returning the id itself.
                if (I18n.tabLabel(page, lang) == page) bad("Nieznana strona: $page")
                service.page = page
                service.changed()
            }
            "remote_key" -> {
                // Sends a full press, down then up, of the key mapped in KEYS; other names give
                // 400.
                val code = KEYS[command.optString("key")] ?: bad("Klawisz: UP, DOWN, LEFT, RIGHT, OK, BACK.")
                val ui = service.ui ?: conflict("Ekran odtwarzacza jest niedostępny.")
                ui.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                ui.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "refresh_ui" -> service.changed()
            "convert_video" -> service.converter.start(entry(command.optString("id")).uri)
            "cancel_conversion" -> service.converter.cancel()
            "pick_usb_folder" -> (service.ui ?: conflict("Ekran odtwarzacza jest niedostępny.")).pickUsbFolder()?.let(::conflict)
            "ble_bridge" -> {
                val enable = command.optBoolean("value")
                // Bluetooth permissions are requested only when turning the bridge on.
                if (enable) service.requestPermissions("android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT")
                service.ble.setEnabled(enable)
            }
            "test_hotspot" -> {
                service.requestPermissions(service.hotspot.permission())
                service.hotspot.start()
            }
            "stop_hotspot" -> service.hotspot.stop()
            "update_apk" -> {
                val updates = service.updates
                // Each sub-command yields whether it started. false becomes 409 with the updater's
                // own message, or a fallback when it is blank.
                val started = when (command.optString("value")) {
                    "discover" -> updates.startDiscovery()
                    "probe" -> updates.probeManual(command.optString("address"))
                    "download" -> updates.download(command.optString("id"))
                    "online_url" -> updates.setOnlineUrl(command.optString("url"))
                    "check_online" -> updates.checkOnline()
                    "download_online" -> updates.downloadOnline()
                    "cancel" -> { updates.cancel(); true }
                    // importApk refuses a start while another download or import runs.
                    "import" -> !updates.snapshot().optBoolean("busy") && (service.ui ?: conflict("Ekran odtwarzacza jest niedostępny.")).pickUpdateApk()
                    else -> bad("Aktualizacja: discover, probe, download, online_url, check_online, download_online, cancel, import.")
                }
                if (!started) conflict(updates.snapshot().optString("message").ifBlank { "Aktualizacja jest teraz niedostępna." })
            }
            "export_calibration" -> result = CalibrationBackup.encode(editor().points)
            "import_calibration" -> editor().points = CalibrationBackup.decode(command.optString("value"))
            "sync_configure" -> {
                // role must name a SyncRole exactly, or the answer is 400. transport defaults to
                // WIFI when absent.
                val role = runCatching { SyncRole.valueOf(command.optString("role")) }.getOrNull() ?: bad("Rola: NONE, MASTER, SLAVE.")
                val transport = runCatching { SyncTransport.valueOf(command.optString("transport", "WIFI")) }.getOrNull() ?: bad("Nieznany transport.")
                // Blank addresses and ids become null, both for configure and in the stored
                // preferences.
                val masterIp = command.optString("masterIp").takeIf { it.isNotBlank() }
                val masterId = command.optString("masterId").takeIf { it.isNotBlank() }
                service.syncManager.configure(role, transport, masterIp, masterId)
                prefs.edit().putString("sync_role", role.name).putString("sync_transport", transport.name)
                    .putString("sync_master_ip", masterIp).putString("sync_master_id", masterId).apply()
            }
            "sync_discovery" -> service.syncManager.setDiscoveryEnabled(command.optBoolean("value"))
            "language" -> {
                // The new language applies to the state built right after this command, since lang
                // is read from prefs.
                I18n.setLanguage(prefs, command.optString("value"))
                service.changed()
            }
            "benchmark_import" -> result = BenchmarkReportStore(service.filesDir).importJson(command.optString("value")).toJson()
            "benchmark_compare" -> {
                val reports = BenchmarkReportStore(service.filesDir).list()
                // Looks up the ids given as "a" and "b" among the stored reports; either one
                // missing gives 404.
                fun report(name: String) = reports.firstOrNull { it.id == command.optString(name) } ?: throw Refused("404 Not Found", "Brak raportu: ${command.optString(name)}")
                result = BenchmarkReport.compare(report("a"), report("b"), lang == "en")
            }
            else -> throw Refused("404 Not Found", "Nieznana akcja: $action")
        }
        return result
    }

    /** One level of the library (the root, or `SOURCE:docIdOrPath` from an earlier answer) as rows. */
    private fun pickVideo(folder: String): JSONArray {
        // A blank folder means the root level. Otherwise the form is "SOURCE:path", split at the
        // first colon. The label is the decoded path's last segment after '/' and then ':'; for
        // example "SAF_TREE:primary%3AMovies%2FClips" is labelled "Clips". An unknown source gives
        // 400.
        val node = folder.takeIf { it.isNotBlank() }?.let {
            val source = runCatching { StorageStrategyPolicy.SourceKind.valueOf(it.substringBefore(':')) }.getOrNull() ?: bad("Nieznany folder.")
            val path = it.substringAfter(':')
            FolderNode(source, path, Uri.decode(path).substringAfterLast('/').substringAfterLast(':'))
        }
        // The latch turns the asynchronous load into a blocking call on the web thread.
        val done = CountDownLatch(1)
        var level: BrowseLevelResult? = null
        VideoPicker.loadLevelAsync(service, prefs.getString("tree_uri", null), node, false, false, AtomicBoolean(), CancellationSignal()) {
            level = it
            done.countDown()
        }
        // After 15 s without a callback the answer is 504, and picked keeps its previous level.
        if (!done.await(15, TimeUnit.SECONDS)) throw Refused("504 Gateway Timeout", "Przeglądanie trwa za długo.")
        val result = level!!
        // Replaces the previous level, so ids from older pick_video answers that are not in the
        // playlist stop resolving.
        picked = result.entries
        val english = lang == "en"
        // Folder rows return "SOURCE:docIdOrPath", the same form this method accepts, so a client
        // can descend level by level.
        return JSONArray(VideoPicker.buildRows(result, english, StorageStrategyPolicy.isSafRootRestricted(android.os.Build.VERSION.SDK_INT)).map { row ->
            when (row) {
                is VideoPicker.PickerRow.Folder -> JSONObject().put("type", "folder").put("label", row.label).put("folder", "${row.node.source.name}:${row.node.docIdOrPath}")
                is VideoPicker.PickerRow.Video -> JSONObject().put("type", "video").put("label", row.label).put("id", row.entry.id)
                is VideoPicker.PickerRow.OtherFile -> JSONObject().put("type", "other").put("label", row.label)
                is VideoPicker.PickerRow.Notice -> JSONObject().put("type", "notice").put("label", row.label).put("message", row.message)
            }
        })
    }

    private fun pattern() = TestPattern.fromId(prefs.getString("beta_pattern", null))

    private fun dualPair(): BetaFeatures.DualVideoSelection<VideoEntry>? {
        // SAF tree and legacy USB entries count as USB; every other source counts as local.
        val (usb, local) = service.playlist.partition {
            it.source == StorageStrategyPolicy.SourceKind.SAF_TREE || it.source == StorageStrategyPolicy.SourceKind.LEGACY_USB
        }
        // The two videos must differ in URI, and the selector is told whether a USB tree is
        // configured.
        return BetaFeatures.selectDualVideoPair(usb, local, !prefs.getString("tree_uri", null).isNullOrBlank()) { a, b -> a.uri != b.uri }
    }

    private fun scanUsb() {
        // With a stored tree URI, that tree is scanned; otherwise the legacy USB locations are.
        // runBounded turns a timeout or a cancel into the matching status.
        val tree = prefs.getString("tree_uri", null)?.let(Uri::parse)
        val result = ServiceSafScans.coordinator.runBounded(
            timeoutResult = { SourceScanStatus.TimedOut },
            cancelledResult = { SourceScanStatus.Cancelled },
        ) { stopped ->
            if (tree != null) UsbVideoLocator.findVideosDetailed(service, tree, stopped).status
            else UsbVideoLocator.findLegacyUsbVideosDetailed(service, stopped).status
        }
        // Runs on the web thread. The browse cache is cleared before the library reloads, so new
        // files show; playback is not started.
        service.usbStatus = result
        VideoRepository.invalidateBrowseCache()
        service.loadLibrary(play = false)
    }

    /** Copies the current video from its source into player storage, verified, on its own thread. */
    private fun startCopy() {
        // Refused with 409 when nothing is selected, the video is already in app storage, or a
        // copy is running.
        val entry = service.current ?: conflict("Brak wybranego filmu.")
        if (entry.source == StorageStrategyPolicy.SourceKind.APP_PRIVATE) conflict("Film jest już w pamięci odtwarzacza.")
        if (copyThread != null) conflict("Kopiowanie już trwa.")
        val directory = File(service.filesDir, "videos")
        // All progress fields are reset before the thread starts, so the next state shows
        // "preflight" and checkCopy measures from now.
        copyStage = "preflight"
        copyProgress = 0L
        copyTotal = entry.size ?: -1L
        copyCancelAt = 0L
        copyActivityAt = SystemClock.elapsedRealtime()
        // A daemon thread does not keep the JVM alive.
        copyThread = Thread({
            // Once a cancel is pending the stage is frozen, but the activity time is still
            // refreshed, so the stall check still sees activity.
            val touch = { stage: String -> if (copyCancelAt == 0L) copyStage = stage; copyActivityAt = SystemClock.elapsedRealtime() }
            try {
                touch("copying")
                // A null stream fails the !! check. Like any exception thrown by the copy, it ends
                // in the error, cancelled or stalled stage below.
                val copy = service.contentResolver.openInputStream(entry.uri)!!.use { input ->
                    VerifiedVideoCopy.copy(
                        input = input,
                        directory = directory,
                        expectedSize = copyTotal,
                        cancelled = { copyCancelAt > 0L || Thread.currentThread().isInterrupted },
                        flushing = { touch("flushing") },
                        verifying = { touch("verifying") },
                        verifyingProgress = { copyActivityAt = SystemClock.elapsedRealtime() },
                        extension = VerifiedVideoCopy.extensionFor(entry.name),
                        progress = { copyProgress = it; copyActivityAt = SystemClock.elapsedRealtime() },
                    )
                }
                touch("finalizing")
                // The video's display name is stored under a key derived from the hash of the
                // copied file's URI string.
                prefs.edit().putString("name_${Uri.fromFile(copy).toString().hashCode()}", entry.name).apply()
                VideoRepository.invalidateBrowseCache()
                // Set before the reload, so the state that follows shows the copy as completed.
                copyStage = "completed"
                service.reload(play = false)
            } catch (error: Exception) {
                // checkCopy's stalled_timeout is kept. Otherwise a pending cancel means cancelled,
                // and anything else means error.
                copyStage = when {
                    copyStage == "stalled_timeout" -> copyStage
                    copyCancelAt > 0L -> "cancelled"
                    else -> "error"
                }
            } finally {
                // Cleared in every outcome so a new copy can start. changed is posted because this
                // runs on the copy thread.
                copyThread = null
                service.mainHandler.post(service::changed)
            }
        }, "mapping-copy").apply { isDaemon = true; start() }
    }

    /** Called by the service's watchdog tick: ends a copy that stalls or ignores its cancel. */
    fun checkCopy(now: Long) {
        // No copy running means nothing to check.
        val thread = copyThread ?: return
        when (CopyStallPolicy.evaluate(true, now, copyActivityAt, copyCancelAt)) {
            CopyStallPolicy.Action.NONE -> return
            CopyStallPolicy.Action.TIMEOUT_STALL -> copyStage = "stalled_timeout"
            CopyStallPolicy.Action.FORCE_CANCEL -> copyStage = "cancelled"
        }
        // An earlier cancel time is kept. Setting it also makes the copy's cancelled callback
        // return true.
        copyCancelAt = copyCancelAt.takeIf { it > 0L } ?: now
        // The interrupt ends the copy through its isInterrupted check, or through any blocking
        // call that honours interrupts.
        thread.interrupt()
    }

    private fun stateJson(): JSONObject {
        // Position, duration and video size are read only from a ready player; otherwise they fall
        // back to 0 or null.
        val player = service.media?.takeIf { service.ready }
        val current = service.current
        val editor = service.ui?.cornerEditor
        // Uses the live editor's corners, then the stored "corners" value, then the unit quad.
        val corners = editor?.points ?: BetaFeatures.decodePreset(prefs.getString("corners", null)) ?: ProjectiveWarp.UNIT_QUAD
        val web = service.web
        val sync = service.syncManager
        val diagnostics = sync.diagnostics()
        // Copy progress is a percentage when the size is known: 512 of 2048 bytes gives 25.
        // Otherwise it is the raw byte count.
        val mode = service.ui?.displayModeSize()
        return JSONObject()
            .put("playback", JSONObject()
                .put("playing", player?.isPlaying == true)
                .put("positionMs", player?.currentPosition ?: 0)
                .put("durationMs", player?.duration ?: 0)
                .put("name", current?.name ?: JSONObject.NULL)
                .put("id", current?.id ?: JSONObject.NULL)
                .put("index", service.index)
                .put("size", service.playlist.size)
                .put("volume", service.volume)
                .put("sourceMode", service.mode)
                .put("setupMode", service.setupMode)
                .put("usbStatus", service.usbStatus?.describe(lang == "en") ?: JSONObject.NULL)
                .put("error", service.status(lang).ifEmpty { null } ?: JSONObject.NULL))
            .put("sync", JSONObject()
                .put("role", sync.role.name)
                .put("transport", sync.transport.name)
                .put("status", sync.statusText(lang))
                .put("diagnostics", JSONObject()
                    .put("rttMs", diagnostics.rttMs)
                    .put("signedDriftMs", diagnostics.signedDriftMs ?: JSONObject.NULL)
                    .put("correctionsLastMinute", diagnostics.correctionsLastMinute)
                    .put("playbackSpeed", diagnostics.playbackSpeed.toDouble())
                    .put("manualOffsetMs", diagnostics.manualOffsetMs)
                    .put("adaptiveSpeedEnabled", diagnostics.adaptiveSpeedEnabled)
                    .put("clockSynchronized", diagnostics.clockSynchronized))
                .put("slaves", JSONArray(sync.connectedSlaves().map { JSONObject().put("id", it.id).put("name", it.name).put("ip", it.ip) }))
                .put("masters", JSONArray(sync.discoveredMasters().map { JSONObject().put("id", it.id).put("name", it.name).put("ip", it.ip) })))
            .put("corners", JSONArray(corners.map { it.toDouble() }))
            .put("mapping", MappingGeometry.snapshot(
                corners,
                editor?.takeIf { it.width > 0 }?.let { intArrayOf(it.width, it.height) },
                mode,
                player?.videoWidth,
                player?.videoHeight,
            ))
            .put("beta", JSONObject()
                .put("blackout", prefs.getBoolean("beta_blackout", false))
                .put("flipH", prefs.getBoolean("beta_flip_h", false))
                .put("flipV", prefs.getBoolean("beta_flip_v", false))
                .put("blackFloor", prefs.getBoolean("beta_black_floor", false))
                .put("pattern", pattern().id)
                .put("softEdge", prefs.getInt("beta_soft_edge", 0))
                .put("brightness", prefs.getInt("beta_brightness", 0))
                .put("contrast", prefs.getInt("beta_contrast", 0))
                .put("bgHalo", prefs.getInt("beta_bg_halo", 0))
                .put("bgColor", prefs.getString("beta_bg_color", BetaFeatures.DEFAULT_BG_COLOR))
                .put("trigger", prefs.getBoolean("beta_trigger", false))
                .put("dualVideo", prefs.getBoolean(BetaFeatures.DUAL_VIDEO_PREF_KEY, false))
                .put("presets", JSONArray((1..BetaFeatures.PRESET_COUNT).map { prefs.getString(BetaFeatures.presetPrefKey(it), null) ?: JSONObject.NULL }))
                .put("webQrSvg", web?.let { QrCodeGenerator.toSvg(it.qrPairingUrl()) } ?: JSONObject.NULL))
            .put("conversion", JSONObject().put("progress", service.converter.progress(lang)).put("running", service.converter.isRunning))
            .put("ble", service.ble.statusText(lang))
            .put("bleMessage", service.bleMessage ?: JSONObject.NULL)
            .put("hotspot", service.hotspot.status(lang))
            .put("updates", service.updates.snapshot())
            .put("osd", service.osdVisible)
            .put("page", service.page)
            .put("lang", lang)
            .put("copy", JSONObject()
                .put("stage", I18n.translateCopyStage(copyStage, lang))
                .put("running", copyThread != null)
                .put("progress", if (copyTotal > 0L) (copyProgress * 100 / copyTotal).toInt() else copyProgress))
            .put("webCode", web?.code ?: JSONObject.NULL)
            .put("webInfo", JSONObject().put("url", web?.url).put("pairingUrl", web?.qrPairingUrl()))
    }

    private companion object {
        /**
         * Maps remote_key names to D-pad and back key codes; OK is the D-pad centre.
         */
        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP,
            "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
            "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "OK" to KeyEvent.KEYCODE_DPAD_CENTER,
            "BACK" to KeyEvent.KEYCODE_BACK,
        )
    }
}
