/*
 * Supplies Polish and English UI text for the app and turns Polish status messages produced at
 * runtime into English. The language is a two-value code stored in SharedPreferences. normalize
 * maps any value to either "pl" or "en", so every other method accepts raw input and treats
 * anything unrecognized as Polish. t reads a key's pair from one immutable table, and its vararg
 * overload then runs String.format on the result. The label helpers for tabs, test patterns and
 * background presets, together with translateState and translateCopyStage, only change text when
 * the language is English. The object holds no mutable state; the saved language in preferences is
 * the only thing that changes.
 */
package pl.mireto.mappingbox

import android.content.SharedPreferences

/**
 * Centralized localization for Mapping Box.
 * Translations live in one table.
 *
 * Default language: Polish ("pl").
 */
object I18n {

    /**
     * Serves as the stored default and as the result of normalize for every input that is not
     * "en", so Polish is the fallback language throughout the object.
     */
    const val LANG_PL = "pl"
    const val LANG_EN = "en"
    /**
     * Preference key used by both getLanguage and setLanguage; they must agree on it, or a saved
     * choice is never read back and the default "pl" applies.
     */
    const val PREF_KEY = "language"

    /**
     * Returns "en" only when the input, after trimming and lowercasing, equals "en" exactly, for
     * example " EN " gives "en". Null, an empty string, "de" or "english" all give "pl". Every
     * translation method calls this, so callers may pass unnormalized codes.
     */
    fun normalize(lang: String?): String {
        // The safe-call chain yields null for a null argument, and null matches no branch, so it
        // falls through to the Polish default.
        return when (lang?.trim()?.lowercase()) {
            LANG_EN -> LANG_EN
            else -> LANG_PL
        }
    }

    /**
     * Uses "pl" when the key is absent, and normalizes the stored value again, so an unexpected
     * string in preferences still reads as one of the two codes.
     */
    fun getLanguage(prefs: SharedPreferences): String =
        normalize(prefs.getString(PREF_KEY, LANG_PL))

    /**
     * Stores the normalized code rather than the argument and returns it, so the caller gets the
     * code that was actually saved (for example "EN" is stored and returned as "en").
     */
    fun setLanguage(prefs: SharedPreferences, lang: String): String {
        val normalized = normalize(lang)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getLanguage call right after this already sees the new value.
        prefs.edit().putString(PREF_KEY, normalized).apply()
        return normalized
    }

    /** Resource key -> (pl, en). */
    internal val translations: Map<String, Pair<String, String>> = mapOf(
        // ─ Tabs ─
        "tab_film" to ("Film" to "Video"),
        "tab_image" to ("Obraz" to "Image"),
        "tab_settings" to ("Ustawienia" to "Settings"),
        "tab_sync" to ("Synchronizacja" to "Sync"),
        "tab_advanced" to ("Zaawansowane" to "Advanced"),
        "tab_beta" to ("Funkcje Beta" to "Beta Features"),
        "tab_info" to ("Info" to "Info"),
        "tab_convert" to ("Konwersja" to "Conversion"),

        // ─ Buttons ─
        "btn_hide_menu" to ("Ukryj menu" to "Hide menu"),
        "btn_back" to ("Powrót" to "Back"),
        "btn_save" to ("Zapisz" to "Save"),
        "btn_done" to ("Gotowe" to "Done"),
        "btn_refresh" to ("Odśwież" to "Refresh"),
        "btn_cancel" to ("Anuluj" to "Cancel"),
        "btn_delete" to ("Usuń" to "Delete"),
        "btn_ok" to ("OK" to "OK"),
        "btn_next" to ("Dalej" to "Next"),
        "btn_yes" to ("Tak" to "Yes"),
        "btn_no" to ("Nie" to "No"),
        "btn_close" to ("Zamknij" to "Close"),
        "btn_connect" to ("Połącz" to "Connect"),
        "on" to ("WŁ" to "ON"),
        "off" to ("WYŁ" to "OFF"),
        "yes" to ("TAK" to "YES"),
        "no" to ("NIE" to "NO"),

        // ─ Language switcher ─
        "language_option" to ("Język / Language" to "Language / Język"),
        "lang_name_pl" to ("Polski" to "Polish"),
        "lang_name_en" to ("English" to "English"),
        "lang_switch_header_pl" to ("Język: Polski [PL|EN]" to "Language: Polish [PL|EN]"),
        "lang_switch_header_en" to ("Język: English [PL|EN]" to "Language: English [PL|EN]"),
        "lang_switch_row" to (
            "Język / Language: [Polski] • Switch to English" to
                "Language / Język: [English] • Przełącz na Polski"
            ),

        // ─ Film tab controls ─
        "play" to ("Odtwórz" to "Play"),
        "pause" to ("Wstrzymaj odtwarzanie" to "Pause playback"),
        "pick_video" to ("Wybierz pojedynczy film" to "Pick single video"),
        "pick_usb_folder" to ("Folder USB — lista filmów" to "USB folder — video playlist"),
        "scan_usb" to ("Wyszukaj filmy na USB" to "Scan videos on USB"),
        "restart_video" to ("Odtwórz bieżący od początku" to "Restart current video"),
        "next_video" to ("Następny film na liście" to "Next video in playlist"),
        "playlist" to ("Lista odtwarzania" to "Playlist"),
        "playlist_order" to ("Kolejność odtwarzania" to "Playlist order"),
        "videos_in_player_storage" to ("Filmy w pamięci odtwarzacza" to "Videos in player storage"),
        "delete_copy" to ("Usuń kopię" to "Delete copy"),
        "delete_copy_confirm_title" to ("Usunąć kopię?" to "Delete copy?"),
        "delete_copy_confirm_msg" to (
            "%s. Oryginał na pendrivie pozostanie bez zmian." to
                "%s. Original on USB will remain unchanged."
            ),
        "delete_active_copy_msg" to (
            "Ten film jest teraz odtwarzany. Usunięcie zatrzyma projekcję i wyłączy autostart. Usunąć kopię \"%s\"?" to
                "This video is currently playing. Deletion will stop playback and disable autostart. Delete copy \"%s\"?"
            ),
        "copy_current_to_player" to ("Kopiuj bieżący film do odtwarzacza" to "Copy current video to player"),
        "copy_confirm_title" to ("Kopia do pamięci" to "Copy to storage"),
        "copy_confirm_msg" to (
            "Skopiować bieżący film do pamięci odtwarzacza? Kopia pojawi się na liście „Filmy w pamięci odtwarzacza”. Bieżące odtwarzanie nie zostanie przerwane ani zmienione." to
                "Copy current video to player storage? The copy will appear under \"Videos in player storage\". Current playback will not be interrupted or changed."
            ),
        "convert_video" to ("Konwertuj do zgodnego MP4" to "Convert to compatible MP4"),
        "video_not_working_conv" to ("Wideo nie działa? Konwersja" to "Video not working? Conversion"),
        "no_copied_videos" to ("Brak skopiowanych filmów" to "No copied videos"),
        "no_playlist_select_usb" to ("Brak listy — wybierz Folder USB" to "No playlist — select USB folder"),
        "play_this_video" to ("Odtwórz ten film" to "Play this video"),
        "copy_deleted" to ("Kopia usunięta" to "Copy deleted"),
        "cannot_delete_active" to ("Nie można usunąć aktywnego filmu lub pliku" to "Cannot delete active video or file"),
        "adjust_corners" to ("Reguluj narożniki" to "Adjust corners"),
        "reset_rectangle" to ("Przywróć prostokąt" to "Reset to rectangle"),
        "reset_rectangle_title" to ("Przywrócić prostokąt?" to "Reset to rectangle?"),
        "reset_rectangle_msg" to (
            "Zastąpi bieżącą kalibrację. Poprzedni układ będzie można przywrócić." to
                "Replaces current calibration. Previous layout can still be restored."
            ),
        "restore_previous_calibration" to ("Przywróć poprzednią kalibrację" to "Restore previous calibration"),
        "restore_previous_confirm_title" to ("Przywrócić poprzedni układ?" to "Restore previous layout?"),
        "restore_previous_confirm_msg" to (
            "Dotyczy aktualnego filmu lub całej playlisty USB." to
                "Applies to current video or entire USB playlist."
            ),
        "no_previous_calibration" to ("Brak poprzedniej kalibracji" to "No previous calibration found"),
        "brightness" to ("Jasność" to "Brightness"),
        "contrast" to ("Kontrast" to "Contrast"),
        "soft_edge" to ("Miękkie krawędzie" to "Soft Edge"),
        "blackout" to ("Zaciemnienie ekranu (Blackout)" to "Screen Blackout"),
        "test_pattern" to ("Plansza testowa" to "Test pattern"),
        "flip_h" to ("Odbicie poziome (Flip H)" to "Horizontal Flip (Flip H)"),
        "flip_v" to ("Odbicie pionowe (Flip V)" to "Vertical Flip (Flip V)"),
        "bg_color" to ("Kolor tła (poświata)" to "Background Color (Halo)"),
        "black_floor" to ("Zrównaj czerń filmu z tłem" to "Black Lift (match background)"),
        "bg_halo" to ("Gradient Halo tła" to "Background Halo Gradient"),
        "corner_editor_hint" to (
            "OK — następny narożnik • Strzałki — przesuwanie\nWstecz — gotowe • Zapis automatyczny" to
                "OK — next corner • Arrows — move\nBack — done • Auto-saving"
            ),
        "volume" to ("Głośność" to "Volume"),
        "loop_mode" to ("Powtarzaj film / listę" to "Loop video / playlist"),
        "autostart" to ("Film po otwarciu aplikacji" to "Autostart video on launch"),

        // ─ Sync tab ─
        "sync_wizard_btn" to ("Kreator konfiguracji synchronizacji" to "Sync Configuration Wizard"),
        "sync_step1_note" to ("Krok 1/3: Jak łączysz odtwarzacze?" to "Step 1/3: How do you connect players?"),
        "sync_step1_wifi" to ("1. Sieć Wi-Fi (wspólny router)" to "1. Wi-Fi network (shared router)"),
        "sync_step1_hotspot" to ("2. Hotspot na Masterze (bez routera)" to "2. Hotspot on Master (no router)"),
        "sync_step1_hotspot_warn" to (
            "Uwaga: hotspot z aplikacji może nie działać na tym odtwarzaczu. Zależy od sterowników, systemu i uprawnień. Alternatywa: zwykły router." to
                "Notice: in-app hotspot may not work on this player depending on drivers and OS permissions. Alternative: standard router."
            ),
        "sync_step1_ethernet" to ("3. Kabel Ethernet / switch (bez Wi-Fi)" to "3. Ethernet cable / switch (no Wi-Fi)"),
        "sync_disable" to ("Wyłącz synchronizację (Niezależny)" to "Disable sync (Standalone)"),
        "sync_step2_note" to ("Krok 2/3: Wybierz rolę tego odtwarzacza:" to "Step 2/3: Select this player's role:"),
        "sync_step2_master" to ("Ten odtwarzacz to MASTER (główny)" to "This player is MASTER (main)"),
        "sync_step2_slave" to ("Ten odtwarzacz to SLAVE (odbiornik)" to "This player is SLAVE (receiver)"),
        "sync_step3_master_hotspot" to (
            "Krok 3/3 (MASTER • Hotspot): Włącz Hotspot na tym odtwarzaczu. IP: %s" to
                "Step 3/3 (MASTER • Hotspot): Enable Hotspot on this player. IP: %s"
            ),
        "sync_step3_master_ethernet" to (
            "Krok 3/3 (MASTER • Ethernet): Podłącz kablem (dla 3+ odtwarzaczy użyj switcha, np. 192.168.50.1 / .2 / .3). IP: %s" to
                "Step 3/3 (MASTER • Ethernet): Connect with cable (for 3+ players use switch, e.g. 192.168.50.1 / .2 / .3). IP: %s"
            ),
        "sync_step3_master_wifi" to (
            "Krok 3/3 (MASTER • Wi-Fi): Upewnij się, że odtwarzacze są w tej samej sieci Wi-Fi. IP: %s" to
                "Step 3/3 (MASTER • Wi-Fi): Ensure players are on the same Wi-Fi network. IP: %s"
            ),
        "sync_hotspot_warn_test" to (
            "Testowe LocalOnlyHotspot: nie działa na każdym odtwarzaczu. Sieć nie zapewnia internetu." to
                "Test LocalOnlyHotspot: may not work on every player. Network does not provide internet."
            ),
        "sync_start_hotspot" to ("Uruchom hotspot w aplikacji" to "Start hotspot in app"),
        "sync_stop_hotspot" to ("Wyłącz hotspot" to "Stop hotspot"),
        "sync_save_master" to ("Zapisz i uruchom jako MASTER" to "Save and start as MASTER"),
        "sync_open_net_settings" to ("Otwórz ustawienia sieci / Hotspot" to "Open network / Hotspot settings"),
        "sync_step3_slave_guide" to (
            "Krok 3/3 (SLAVE): Połącz z Wi-Fi / Hotspotem Mastera lub ustaw IP kabla, a potem wybierz Mastera z listy:" to
                "Step 3/3 (SLAVE): Connect to Master Wi-Fi / Hotspot or cable IP, then select Master from list:"
            ),
        "sync_searching_master" to ("Szukam Mastera w sieci…" to "Searching for Master on network…"),
        "sync_connect_to" to ("Połącz z: %s (%s)" to "Connect to: %s (%s)"),
        "sync_refresh_masters" to ("Odśwież listę Masterów" to "Refresh Master list"),
        "sync_manual_ip" to ("Wpisz IP Mastera ręcznie" to "Enter Master IP manually"),
        "sync_open_wifi_settings" to ("Otwórz ustawienia Wi-Fi / Sieci" to "Open Wi-Fi / Network settings"),
        "sync_connected_slaves_item" to ("Połączone odtwarzacze Slave: %d" to "Connected Slave players: %d"),
        "sync_select_master_change_ip" to ("Wybierz Mastera / zmień IP" to "Select Master / change IP"),
        "sync_refresh_conn" to ("Odśwież połączenie" to "Refresh connection"),
        "sync_no_active_slaves" to ("Brak aktywnych odtwarzaczy Slave w ciągu ostatnich 12 s." to "No active Slave players in the last 12 s."),
        "sync_connected_slaves_title" to ("Połączone odtwarzacze Slave (%d)" to "Connected Slave players (%d)"),
        "sync_master_ip_title" to ("Adres IP Mastera" to "Master IP address"),
        "sync_enter_valid_ip" to ("Wpisz poprawny adres IP" to "Enter valid IP address"),

        // ─ Convert tab ─
        "pick_convert_video" to ("Wybierz film do konwersji" to "Pick video for conversion"),
        "convert_current_video" to ("Konwertuj aktualnie wybrany film" to "Convert currently selected video"),
        "cancel_conversion" to ("Anuluj konwersję" to "Cancel conversion"),
        "cancel_conv_confirm_title" to ("Anulować konwersję?" to "Cancel conversion?"),
        "cancel_conv_confirm_msg" to ("Oryginał pozostanie bez zmian." to "Original will remain unchanged."),
        "convert_ready" to ("Gotowy do konwersji." to "Ready for conversion."),
        "convert_warning" to (
            "Konwersja wymaga kodera H.264 i dekodera źródła. Może nie działać na starszych modelach. Wynik jest zapisany w pamięci odtwarzacza. Nie zamykaj aplikacji podczas eksportu." to
                "Conversion requires H.264 encoder and source decoder. May not work on some models. Result is saved in player storage. Do not close app during export."
            ),
        "back_to_film" to ("← Wróć do Film" to "← Back to Video"),
        "convert_prompt_title" to ("Konwersja MP4" to "MP4 Conversion"),
        "convert_prompt_msg" to (
            "Zapisać nowy film H.264/AAC w pamięci odtwarzacza? Oryginał nie zostanie zmieniony. Na niektórych odtwarzaczach konwersja może być niedostępna." to
                "Save new H.264/AAC video in player storage? Original will not be changed. On some players conversion may be unavailable."
            ),
        "decoder_error_convert" to (
            "Dekoder zgłosił błąd. Spróbować konwersji wybranego filmu na MP4 H.264/AAC? Na tym odtwarzaczu konwersja również może być niedostępna." to
                "Decoder reported an error. Try converting selected video to MP4 H.264/AAC? On this player conversion may also be unavailable."
            ),

        // ─ Settings rows and dialogs ─
        "boot_autostart_row" to ("Aplikacja po włączeniu odtwarzacza: %s" to "App launch on player boot: %s"),
        "boot_autostart_confirm_title" to ("Start aplikacji z odtwarzaczem" to "App launch on player boot"),
        "boot_autostart_confirm_msg" to (
            "Android może blokować ten start. Wyłącz autostart stabilnej aplikacji 0.2.5, żeby nie uruchamiały się oba odtwarzacze." to
                "Android may block background boot start. Disable autostart of 0.2.5 app to prevent both players launching."
            ),
        "test_hotspot" to ("Test hotspotu Wi-Fi" to "Wi-Fi Hotspot test"),
        "stop_hotspot" to ("Zatrzymaj hotspot" to "Stop hotspot"),
        "export_calibration" to ("Eksportuj kalibrację" to "Export calibration"),
        "import_calibration" to ("Importuj kalibrację" to "Import calibration"),
        "update_apk" to ("Aktualizacja aplikacji (APK)" to "Application update (APK)"),
        "diagnostics_window" to ("Okno pełnej diagnostyki" to "Full diagnostics window"),
        "diagnostics_title" to ("Diagnostyka — Mapping Box" to "Diagnostics — Mapping Box"),
        "dual_video_row" to ("Tryb 2 filmów (Split Screen): %s" to "Dual Video Mode (Split Screen): %s"),
        "trigger_mode" to ("Tryb wyzwalacza (Trigger): %s" to "Trigger mode: %s"),
        "trigger_fire" to ("Wyzwól akcję teraz (Trigger)" to "Fire action now (Trigger)"),
        "save_preset" to ("Zapisz Preset %d" to "Save Preset %d"),
        "load_preset" to ("Wczytaj Preset %d" to "Load Preset %d"),
        "preset_empty_suffix" to (" (pusty)" to " (empty)"),
        "read_wifi_usb" to ("Wczytaj wifi.txt z USB" to "Load wifi.txt from USB"),
        "forward_wifi" to ("Przekaż Wi-Fi (SSID / QR)" to "Forward Wi-Fi (SSID / QR)"),
        "forward_wifi_title" to ("Przekaż Wi-Fi do odtwarzacza" to "Forward Wi-Fi to player"),
        "show_qr_codes" to ("Pokaż kody QR na ekranie (WWW / Hotspot)" to "Show QR codes on screen (WWW / Hotspot)"),
        "ble_bridge" to ("Mostek Bluetooth (BLE): %s" to "Bluetooth Bridge (BLE): %s"),
        "mdns_alias_info" to ("Adres .local (alias sprzętowy): %s" to "Local address (hardware alias): %s"),

        // ─ Misc UI strings ─
        "no_video" to ("Brak filmu" to "No video loaded"),
        "single_video_storage" to ("Pamięć odtwarzacza — pojedynczy film" to "Player storage — single video"),
        "player_storage" to ("Pamięć odtwarzacza" to "Player storage"),
        "usb_playlist" to ("USB — playlista %d/%d" to "USB — playlist %d/%d"),
        "selected_file" to ("Wybrany plik" to "Selected file"),
        "connecting_to_player" to ("Łączenie z odtwarzaczem…" to "Connecting to player…"),
        "first_start_video" to ("Najpierw uruchom film" to "Start video first"),
        "wait_for_player" to ("Poczekaj na odtwarzacz" to "Wait for player"),
        "action_triggered" to ("Wyzwolono akcję!" to "Action triggered!"),
        "saved_preset_toast" to ("Zapisano Preset %d" to "Saved Preset %d"),
        "loaded_preset_toast" to ("Wczytano Preset %d" to "Loaded Preset %d"),
        "preset_empty_toast" to ("Preset %d jest pusty." to "Preset %d is empty."),
        "invalid_corner_geometry" to ("Niepoprawna geometria narożników." to "Invalid corner geometry."),
        "no_video_selected" to ("Nie wybrano filmu." to "No video selected."),
        "gpu_dual_unsupported" to (
            "GPU tego odtwarzacza nie obsługuje 2 strumieni OES jednocześnie — wyłączono Tryb 2 filmów." to
                "This player GPU does not support 2 simultaneous OES streams — Dual Video mode disabled."
            ),
        "max_volume_unsupported" to (
            "Ten odtwarzacz nie obsługuje wzmocnienia ponad 100%." to
                "This player does not support volume boost over 100%."
            ),
        "calibration_restored" to ("Kalibracja przywrócona" to "Calibration restored"),
        "source_changed_no_import" to ("Źródło zmieniło się — nie zastosowano kalibracji" to "Source changed — calibration not applied"),
        "source_changed_repeat" to (
            "Źródło zmieniło się — powtórz import po wybraniu filmu" to
                "Source changed — repeat import after selecting video"
            ),
        "import_calibration_title" to ("Import kalibracji" to "Import calibration"),
        "import_calibration_msg" to (
            "Zastosować układ do: %s? Poprzednia kalibracja zostanie zachowana." to
                "Apply layout to: %s? Previous calibration will be kept."
            )
    )

    /**
     * Look up a translation. Returns the key itself if it is missing;
     * any language other than English yields the Polish value.
     */
    fun t(key: String, lang: String): String {
        // A missing key returns the key string itself, so an absent entry shows up on screen as
        // its raw identifier instead of throwing.
        val entry = translations[key] ?: return key
        // Pairs are stored as (Polish, English), so first is Polish and second is English; any
        // language code that does not normalize to "en" selects first.
        return if (normalize(lang) == LANG_EN) entry.second else entry.first
    }

    /** Formatted translation using [String.format]; falls back to the unformatted text on error. */
    fun t(key: String, lang: String, vararg args: Any?): String {
        // When the key is missing, the key itself becomes the template, and formatting then
        // usually leaves it unchanged.
        val template = t(key, lang)
        return try {
            // Example: t("usb_playlist", "en", 2, 5) resolves "USB — playlist %d/%d" and returns
            // "USB — playlist 2/5". Arguments beyond the placeholders are ignored by the formatter
            // without error.
            String.format(template, *args)
        } catch (_: Exception) {
            template
        }
    }

    /**
     * Maps uppercase tab identifiers to table keys and then to text; for example "SYNC" with "en"
     * gives "Sync".
     */
    fun tabLabel(tabKey: String, lang: String): String {
        // The else branch returns from the whole function inside the when, so an unknown tab
        // identifier comes back unchanged and t is never called for it.
        val id = when (tabKey) {
            "FILM" -> "tab_film"
            "IMAGE" -> "tab_image"
            "SETTINGS" -> "tab_settings"
            "SYNC" -> "tab_sync"
            "ADVANCED" -> "tab_advanced"
            "BETA" -> "tab_beta"
            "INFO" -> "tab_info"
            "CONVERT" -> "tab_convert"
            else -> return tabKey
        }
        return t(id, lang)
    }

    /**
     * Keeps these labels inline instead of in the table. The when is used as a value with no else
     * branch, so the compiler requires a branch for every TestPattern constant, and adding a
     * constant means adding a label here.
     */
    fun patternLabel(pattern: TestPattern, lang: String): String {
        // English is decided once through normalize, so each branch only picks between two
        // literals.
        val en = normalize(lang) == LANG_EN
        return when (pattern) {
            TestPattern.NONE ->
                if (en) "Off" else "Wyłączona"
            TestPattern.GREEN_GRID ->
                if (en) "Green projector grid" else "Zielona siatka projektora"
            TestPattern.FULL_BLUE ->
                if (en) "Full blue screen" else "Niebieska plansza"
            TestPattern.FULL_WHITE ->
                if (en) "Full white screen" else "Pełna biel"
        }
    }

    /**
     * A hex string that BgPreset.fromHex does not recognize returns null, and the hex text itself
     * is then shown as the label.
     */
    fun bgPresetLabel(hex: String, lang: String): String {
        val preset = BgPreset.fromHex(hex) ?: return hex
        val en = normalize(lang) == LANG_EN
        // Like patternLabel, this when has no else, so every BgPreset constant must have a branch
        // here for the code to compile.
        return when (preset) {
            BgPreset.BLACK ->
                if (en) "Black" else "Czarny"
            BgPreset.WARM_AMBER ->
                if (en) "Warm Amber" else "Ciepły bursztyn"
            BgPreset.WARM_SAND ->
                if (en) "Warm Sand" else "Ciepły szary / Piaskowy"
            BgPreset.NEUTRAL_GRAY ->
                if (en) "Neutral Gray" else "Neutralny szary"
            BgPreset.LIGHT_GRAY ->
                if (en) "Light Gray" else "Jasny szary"
            BgPreset.COOL_STONE ->
                if (en) "Cool Stone" else "Chłodny kamień"
        }
    }

    /**
     * Null or blank input gives an empty string, and any language other than English returns the
     * text untouched. For English, branches are tested top to bottom and the first match wins.
     * Exact-equality branches need the whole string to match. Prefix branches that return a fixed
     * sentence drop whatever follows the prefix. Prefix branches that call replace keep dynamic
     * parts such as codes or percentages and only swap the known Polish fragments.
     */
    fun translateState(text: String?, lang: String): String {
        if (text.isNullOrBlank()) return ""
        if (normalize(lang) != LANG_EN) return text

        return when {
            // Each replace only acts when its fragment is present. Example: "Konwersja nieudana:
            // błąd eksportu (kod 3)" passes the first replace unchanged, becomes "Conversion
            // failed: export error (kod 3)", then "Conversion failed: export error (code 3)".
            text.startsWith("Konwersja nieudana: błąd ") ->
                text.replace("Konwersja nieudana: błąd przetwarzania klatek/grafiki", "Conversion failed: frame/graphics processing error")
                    .replace("Konwersja nieudana: błąd eksportu", "Conversion failed: export error")
                    .replace("(kod ", "(code ")
                    .replace("Oryginał zachowany; wynik nie został udostępniony.", "Original preserved; output was not published.")
                    .replace("Spróbuj konwersji na komputerze.", "Try conversion on a computer.")
            // Exact comparison, so a different ellipsis character or trailing whitespace falls
            // through to the else branch and stays Polish.
            text == "Sprawdzam wynik konwersji…" ->
                "Validating conversion output…"
            text == "Konwersja oczekuje na weryfikację lub jest nieprawidłowa. Plik zachowano." ->
                "Conversion is pending validation or invalid. The file has been preserved."
            // The parenthesized detail after the prefix is kept; only the leading phrase and the
            // closing sentence are replaced.
            text.startsWith("Weryfikacja konwersji nieudana (") ->
                text.replace("Weryfikacja konwersji nieudana", "Conversion validation failed")
                    .replace("Wynik pozostaje ukryty.", "Output remains hidden.")
            // A prefix match with a fixed result, so any text after "Wybierz MP4 lub folder" is
            // discarded.
            text.startsWith("Wybierz MP4 lub folder") ->
                "Select MP4 or USB folder to start playback."
            text.startsWith("Otwieranie filmu") ->
                "Opening video…"
            text == "Otwieranie źródła poza UI…" ->
                "Opening source outside UI…"
            // Keeps the parenthesized reason and replaces only the leading phrase and the retry
            // hint.
            text.startsWith("Nie można otworzyć źródła (") ->
                text.replace("Nie można otworzyć źródła", "Cannot open source")
                    .replace("Ponów wybór filmu.", "Select the video again.")
            // The rest of the waiting message is dropped in favor of a fixed English sentence.
            text.startsWith("Czekam na powierzchnię wideo") ->
                "Waiting for video surface…"
            // Any detail after the prefix, such as a file name, is not carried into the English
            // text.
            text.startsWith("Odtwarzanie filmu") ->
                "Playing video — image should be visible."
            text == "Koniec playlisty" ->
                "End of playlist"
            // Both end-of-video branches here use prefixes, so the Polish suffix text does not
            // affect which sentence is chosen.
            text.startsWith("Zatrzymano na końcu filmu") ->
                "Stopped at end of video (Freeze)"
            text.startsWith("Zaciemniono po końcu filmu") ->
                "Blackout after end of video"
            text.startsWith("Koniec listy — ostatni film") ->
                "End of playlist — last video unavailable"
            text.startsWith("Odtwarzanie zatrzymane — usunięto") ->
                "Playback stopped — selected video deleted."
            // The storage-scan messages from here to the USB branches are matched by whole-string
            // equality, so their wording must match the producing code character for character.
            text == "Sprawdzam filmy na nośnikach i w pamięci odtwarzacza…" ->
                "Checking external and player-stored videos…"
            text == "Przekroczono czas skanu nośnika. Ponowię później." ->
                "External storage scan timed out. Will retry later."
            text == "Dostawca nośnika nie odpowiada." ->
                "External storage provider is unresponsive."
            text == "Brak dostępu do folderu nośnika. Nadaj dostęp w menu Film." ->
                "Missing access to external media folder. Grant access from the Video menu."
            text == "Nośnik odłączony, brak filmów w pamięci odtwarzacza." ->
                "External media disconnected and no player-stored videos available."
            // The retry interval appears inside the literal on both sides, so changing it where
            // the message is produced also requires changing it here.
            text == "Brak filmów na nośniku i w pamięci odtwarzacza. Ponowię za 10 s." ->
                "No videos on external media or player storage. Will retry in 10 s."
            // Two different Polish prefixes produce the same English sentence.
            text.startsWith("Szukam filmu na USB") || text.startsWith("Szukanie filmów") ->
                "Searching for video on USB…"
            text.startsWith("Przekroczono czas skanu USB") ->
                "USB scan timed out. Will retry later."
            // Only the full opening fragment, including "(zablokowane wywołania:", is replaced;
            // the count after it is kept. Text that has the prefix but not that exact fragment is
            // returned unchanged.
            text.startsWith("Dostawca USB nie odpowiada") ->
                text.replace("Dostawca USB nie odpowiada (zablokowane wywołania:", "USB provider unresponsive (hung calls:")
            text.startsWith("Dostawca USB jest niedostępny") ->
                "USB provider unavailable."
            text.startsWith("Brak uprawnień do folderu USB") ->
                "Missing USB folder permission. Will retry in 10 s."
            text.startsWith("Nośnik USB odłączony") ->
                "USB drive disconnected. Will retry in 10 s."
            text.startsWith("Nie znaleziono filmu") ->
                "No video found. Choose USB folder or Open video. Will retry in 10 s."
            // Example: "Odzyskiwanie odtwarzania: błąd dekodera (próba 2)" becomes "Recovering
            // playback: decoder error (attempt 2)" after the prefix, "(próba" and "błąd dekodera"
            // replacements.
            text.startsWith("Odzyskiwanie odtwarzania:") ->
                text.replace("Odzyskiwanie odtwarzania:", "Recovering playback:")
                    .replace("(próba", "(attempt")
                    .replace("błąd dekodera", "decoder error")
                    .replace("restart filmu", "restart video")
                    .replace("brak dostępu do filmu lub nośnika", "no access to video or media")
            // Checked before the "Kopiowanie: " branch. The two prefixes differ anyway, because
            // this one has no colon directly after "Kopiowanie".
            text.startsWith("Kopiowanie do pamięci") ->
                "Copying to player storage… Do not disconnect USB drive."
            text.startsWith("Zapis kopii na dysku") ->
                "Saving copy to disk… Do not disconnect USB."
            // Fixed text for the zero-percent case; later progress text with a colon goes through
            // the next branch.
            text.startsWith("Weryfikacja kopii 0%") ->
                "Verifying copy 0%…"
            // Example: "Weryfikacja kopii: 40% — nie odłączaj USB" becomes "Verifying copy: 40% —
            // do not disconnect USB".
            text.startsWith("Weryfikacja kopii: ") ->
                text.replace("Weryfikacja kopii: ", "Verifying copy: ")
                    .replace("— nie odłączaj USB", "— do not disconnect USB")
            // Does not collide with the copy-verification branches, since "Weryfikacja: " needs
            // the colon right after the first word.
            text.startsWith("Weryfikacja: ") ->
                text.replace("Weryfikacja: ", "Verifying: ")
            // Example: "Kopiowanie: 50% — nie odłączaj USB, pozostało ok. 2 min" becomes "Copying:
            // 50% — do not disconnect USB, approx. remaining: 2 min".
            text.startsWith("Kopiowanie: ") ->
                text.replace("Kopiowanie: ", "Copying: ")
                    .replace("— nie odłączaj USB", "— do not disconnect USB")
                    .replace("pozostało ok.", "approx. remaining:")
            text.startsWith("Kopiowanie anulowane") ->
                "Copy cancelled. Original remained unchanged."
            text.startsWith("Kopiowanie przerwane: brak odpowiedzi USB") ->
                "Copy aborted: USB unresponsive. Original remains selected."
            // Exact match, so this message must end with the same period and dash characters as
            // the producing code.
            text == "Błąd źródła USB — przełączono na pamięć odtwarzacza." ->
                "USB source error — switched to player storage."
            text.startsWith("Kopia zweryfikowana i zapisana") ->
                "Copy verified and saved. Original video is still playing. Open 'Videos in player storage' to play the copy."
            text.startsWith("Film uruchomiony z pamięci odtwarzacza") ->
                "Video started from player storage. You can disconnect USB drive."
            // Keeps whatever follows the prefix, such as the name or number of the action, and
            // translates only the leading phrase.
            text.startsWith("Wyzwalacz: odtwarzam akcję") ->
                text.replace("Wyzwalacz: odtwarzam akcję", "Trigger: playing action")
            text.startsWith("Wyzwalacz: restart filmu") ->
                "Trigger: restart video"
            text.startsWith("Wyzwalacz: powrót do tła") ->
                text.replace("Wyzwalacz: powrót do tła", "Trigger: returning to background")
            // Must stay above the general "Tryb 2 filmów" branch. Otherwise this message would
            // match that branch first and come out as "Dual video mode wyłączony".
            text.startsWith("Tryb 2 filmów wyłączony") ->
                "Dual video mode disabled."
            // Covers every other dual-mode message by replacing only the leading phrase, so the
            // rest of such a message stays Polish.
            text.startsWith("Tryb 2 filmów") ->
                text.replace("Tryb 2 filmów", "Dual video mode")
            text.startsWith("Ten film jest już w pamięci") ->
                "This video is already in player storage"
            // Gives the same English as the first_start_video table entry, so the text matches
            // whether it reaches the UI through t or through this function.
            text.startsWith("Najpierw uruchom film") ->
                "Start video first"
            text.startsWith("Kopiowanie już trwa") ->
                "Copy already in progress"
            text.startsWith("Nie trwa kopiowanie filmu") ->
                "No video copy in progress."
            text.startsWith("Anulowanie kopiowania") ->
                "Cancelling copy… Waiting for USB operation to finish."
            // Example: "Nie skopiowano: błąd odczytu. Oryginał pozostaje wybrany." becomes "Not
            // copied: read error. Original remains selected."
            text.startsWith("Nie skopiowano: ") ->
                text.replace("Nie skopiowano: ", "Not copied: ")
                    .replace("Oryginał pozostaje wybrany.", "Original remains selected.")
                    .replace("błąd odczytu", "read error")
            // Keeps the network details that follow the prefix and translates only the leading
            // phrase.
            text.startsWith("BLE: odebrano Wi-Fi") ->
                text.replace("BLE: odebrano Wi-Fi", "BLE: received Wi-Fi")
            // These two exact matches equal the Polish side of the connecting_to_player and
            // no_video entries, so a stored Polish status gets the same English as t would return.
            text == "Łączenie z odtwarzaczem…" ->
                "Connecting to player…"
            text == "Brak filmu" ->
                "No video loaded"
            else -> text
        }
    }

    /**
     * Null or blank gives "none" or "brak" depending on the language. In Polish mode every
     * non-blank stage is returned verbatim, so identifiers such as "copying" appear untranslated
     * there.
     */
    fun translateCopyStage(stage: String?, lang: String): String {
        if (stage.isNullOrBlank()) {
            return if (normalize(lang) == LANG_EN) "none" else "brak"
        }
        if (normalize(lang) != LANG_EN) return stage
        // In English mode most identifiers map to themselves, underscored ones gain spaces,
        // "flushing" becomes "saving to disk" and "brak" becomes "none". Any unlisted stage is
        // returned as is.
        return when (stage) {
            "brak" -> "none"
            "preflight" -> "preflight"
            "queued" -> "queued"
            "copying" -> "copying"
            "flushing" -> "saving to disk"
            "verifying" -> "verifying"
            "finalizing" -> "finalizing"
            "completed" -> "completed"
            "cancel_requested" -> "cancel requested"
            "cancelled" -> "cancelled"
            "error" -> "error"
            "stalled_timeout" -> "stalled timeout"
            else -> stage
        }
    }
}
