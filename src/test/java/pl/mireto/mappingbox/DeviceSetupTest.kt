/*
 * Drives the box's device-setup actions under Robolectric: picking a USB folder in the system tree
 * picker and copying from it, recovering when that folder is empty or its files stop opening,
 * choosing a library video, receiving Wi-Fi credentials over the BLE bridge and toggling the local
 * hotspot. Commands go through Box.menu. Results are read back from the web /menu state, often
 * inside Box.until polls because the service applies them asynchronously. UsbDrive serves a
 * temporary directory under the external-storage documents authority, and
 * RecordingBluetoothManager keeps the GATT server the box opens so a test can send writes as the
 * phone. Both keep state in companion objects, which stop() must clear after every test.
 */
package pl.mireto.mappingbox

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.os.ParcelUuid
import android.os.Process
import android.os.storage.StorageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.provider.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothManager
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import java.time.Duration
import kotlin.io.path.createTempDirectory

/**
 * The shadow applies to every test here, so any openGattServer call the box makes during a test is
 * recorded in RecordingBluetoothManager.opened.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceSetupTest.RecordingBluetoothManager::class])
class DeviceSetupTest {
    /** The device's USB drive, served as its external-storage documents provider serves one: ids are "1234-5678:path". */
    class UsbDrive : DocumentsProvider() {
        override fun onCreate() = true

        /**
         * No roots are reported: the cursor has the requested columns but no rows, and the tests
         * give the box a tree URI directly instead.
         */
        override fun queryRoots(projection: Array<String>?) = MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID))

        /**
         * Gives one row for the id; a missing backing file still yields a row with size 0, because
         * listing only reads File properties.
         */
        override fun queryDocument(documentId: String, projection: Array<String>?) = listing(projection, listOf(documentId))

        /**
         * Children are the backing directory's entries sorted by name, each id being parent id,
         * slash, name; e.g. "1234-5678:FILMY" with film-usb.mp4 gives
         * "1234-5678:FILMY/film-usb.mp4". list() is null for a non-directory, and orEmpty turns
         * that into an empty cursor.
         */
        override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?) =
            listing(projection, file(parentDocumentId).list().orEmpty().sorted().map { "$parentDocumentId/$it" })

        /**
         * While broken is set, every open fails even though queries still list the file; otherwise
         * the file opens read-only whatever mode is asked.
         */
        override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            if (broken) throw FileNotFoundException("USB read error") else ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.MODE_READ_ONLY)

        /**
         * The trailing slash keeps a sibling such as FILMY2 from counting as a child of FILMY;
         * deeper descendants do count.
         */
        override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")

        // Robolectric's resolver calls the old six-argument query, which DocumentsProvider answers in its Bundle form.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?, signal: CancellationSignal?) =
            query(uri, projection, null as Bundle?, signal)

        /**
         * MatrixCursor's RowBuilder.add(name, value) drops values for columns the cursor lacks, so
         * every column is offered and only the projected ones are kept.
         */
        private fun listing(projection: Array<String>?, ids: List<String>) = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
            // Files get the type URLConnection guesses from the name, which is null for an unknown
            // extension.
            ids.map { it to file(it) }.forEach { (id, file) ->
                newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.name).add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else URLConnection.guessContentTypeFromName(file.name))
            }
        }

        companion object {
            /**
             * Shared by every test; stop() deletes it, and the mkdirs calls in later tests
             * recreate it along with the folder they need.
             */
            val root: File = createTempDirectory("usb").toFile()
            /** The drive still lists its files but opens none. */
            var broken = false

            /**
             * Drops everything up to the first colon, so "1234-5678:FILMY/film-usb.mp4" maps to
             * root/FILMY/film-usb.mp4; an id with no colon is used whole.
             */
            fun file(documentId: String) = File(root, documentId.substringAfter(':'))

            /**
             * Registers under the same authority pickUsbFolder passes to buildTreeDocumentUri, so
             * resolver calls on that tree reach this class.
             */
            fun plugIn() = Robolectric.buildContentProvider(UsbDrive::class.java).create(ProviderInfo().apply {
                authority = "com.android.externalstorage.documents"
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            })
        }
    }

    /** The device's Bluetooth manager, keeping the GATT server it opened so the test can act as the phone. */
    @Implements(BluetoothManager::class)
    class RecordingBluetoothManager : ShadowBluetoothManager() {
        /**
         * Delegates to Robolectric's shadow and records the returned server; a later call
         * overwrites the earlier one.
         */
        @Implementation
        override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer =
            super.openGattServer(context, callback, transport).also { opened = it }

        companion object {
            /**
             * Kept in the companion because the test cannot reach the shadow instance Robolectric
             * creates for the manager.
             */
            var opened: BluetoothGattServer? = null
        }
    }

    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var service: PlaybackService
    private val app get() = Box.app

    @Before
    fun start() {
        // Box.startPlaying stores the named videos and returns the activity controller and the
        // playback service as a pair.
        val started = Box.startPlaying("video-a.mp4", "video-b.mp4")
        activity = started.first
        service = started.second
    }

    @After
    fun stop() {
        activity.destroy()
        service.onDestroy()
        // Clearing the companion state means the next test sees no recorded server, an empty drive
        // and opens that succeed.
        RecordingBluetoothManager.opened = null
        UsbDrive.root.deleteRecursively()
        UsbDrive.broken = false
    }

    private fun menu(command: String) = Box.menu(service, command)

    /**
     * Reads the live state over HTTP, authenticating with the code the service's web server
     * exposes; service.web must already be running.
     */
    private fun state(): JSONObject = JSONObject(Box.request("${service.web!!.url}/menu", headers = mapOf("X-Box-Code" to service.web!!.code)).body)

    /** Mounts the drive and picks its FILMY folder in the system picker, as the user does after pick_usb_folder. */
    private fun pickUsbFolder(): Uri {
        // The removable volume's filesystem UUID matches the prefix of the drive's document ids;
        // until such a volume exists, pick_usb_folder is refused.
        val usb = StorageVolumeBuilder("usb", File("/storage/1234-5678"), "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsRemovable(true).setFsUuid("1234-5678").build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(usb)
        UsbDrive.file("1234-5678:FILMY").mkdirs()
        UsbDrive.plugIn()
        assertEquals(200, menu("""{"action":"pick_usb_folder"}""").status)
        // pick_usb_folder must launch the tree picker for a result; the next lines answer it with
        // the FILMY tree, as the system picker would.
        val picker = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:FILMY")
        shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        return tree
    }

    @Test
    fun usbFolderPickedInTheSystemPickerBecomesTheSource() {
        // Before any removable volume is registered, the action is refused with 409 and the
        // StorageRemoved description.
        val refused = menu("""{"action":"pick_usb_folder"}""")
        assertEquals(409, refused.status)
        assertEquals(SourceScanStatus.StorageRemoved.describe(false), JSONObject(refused.body).getString("error"))

        // 4096 bytes of (i*7) truncated to a byte, e.g. index 37 gives 259, which wraps to 3, so a
        // shifted, cut or zeroed copy fails the comparison below.
        val film = UsbDrive.file("1234-5678:FILMY/film-usb.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { (it * 7).toByte() }) }
        val tree = pickUsbFolder()
        // Picking must leave a persisted read grant on the tree and store the tree URI and folder
        // mode in prefs.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission })
        assertEquals(tree.toString(), Box.prefs.getString("tree_uri", null))
        assertEquals(VideoSourcePolicy.FOLDER, Box.prefs.getString("source_mode", null))
        assertTrue(Box.until { state().getJSONObject("playback").getString("sourceMode") == VideoSourcePolicy.FOLDER })
        assertTrue(Box.until { service.media?.isPlaying == true && service.current?.name == film.name })
        assertEquals(StorageStrategyPolicy.SourceKind.SAF_TREE, service.current!!.source)

        assertEquals(200, menu("""{"action":"copy_to_box"}""").status)
        assertTrue(Box.until { state().getJSONObject("copy").getString("stage") == "completed" })
        // The two videos from start() are excluded, so only the copy of the USB film may remain,
        // equal byte for byte.
        val copies = File(app.filesDir, "videos").listFiles()!!.filter { it.name !in setOf("video-a.mp4", "video-b.mp4") }
        assertEquals(listOf(film.readBytes().toList()), copies.map { it.readBytes().toList() })
    }

    @Test
    fun videoPutOnTheEmptyUsbFolderLaterPlaysByItself() {
        menu("""{"action":"language","value":"en"}""")
        pickUsbFolder()
        val status = "No video found. Choose USB folder or Open video. Will retry in 10 s."
        // With the picked folder empty, the box shows the retry status and plays from app-private
        // storage.
        assertTrue(Box.until { state().getJSONObject("playback").optString("error") == status })
        assertEquals(StorageStrategyPolicy.SourceKind.APP_PRIVATE, service.current!!.source)

        val film = UsbDrive.file("1234-5678:FILMY/film-usb.mp4").apply { writeBytes(ByteArray(4096)) }
        // Eleven seconds of main-looper time pass the 10 s retry named in the status, so the box
        // rescans the folder with no user action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(Box.until { service.media?.isPlaying == true && service.current?.name == film.name })
        assertTrue(state().getJSONObject("playback").isNull("error"))
    }

    @Test
    fun usbVideoThatStopsOpeningFallsBackToPlayerStorage() {
        UsbDrive.file("1234-5678:FILMY/film-usb.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        pickUsbFolder()
        assertTrue(Box.until { service.media?.isPlaying == true && service.current?.source == StorageStrategyPolicy.SourceKind.SAF_TREE })

        // From here the drive still lists film-usb.mp4, but every open fails.
        UsbDrive.broken = true
        // The check at the start of each round requires the item to still come from the SAF tree,
        // so the first two failed opens keep the USB source. Each next_video is followed by a wait
        // until the player is gone or has left that source.
        repeat(3) {
            assertEquals(StorageStrategyPolicy.SourceKind.SAF_TREE, service.current!!.source)
            menu("""{"action":"next_video"}""")
            assertTrue(Box.until { service.media == null || service.current?.source != StorageStrategyPolicy.SourceKind.SAF_TREE })
        }
        // After the third round, playback resumes from app-private storage and the state carries
        // the USB-source error.
        assertTrue(Box.until { service.media?.isPlaying == true })
        assertEquals(StorageStrategyPolicy.SourceKind.APP_PRIVATE, service.current!!.source)
        assertEquals("Błąd źródła USB — przełączono na pamięć odtwarzacza.", state().getJSONObject("playback").getString("error"))
    }

    @Test
    fun videoPickedInTheLibraryPlays() {
        // Without a folder, pick_video lists the library; after non-video rows are filtered out,
        // the stored videos come back in name order with the "app:" prefix.
        val rows = JSONObject(menu("""{"action":"pick_video"}""").body).getJSONArray("result")
        val videos = (0 until rows.length()).map { rows.getJSONObject(it) }.filter { it.getString("type") == "video" }
        assertEquals(listOf("app:video-a.mp4", "app:video-b.mp4"), videos.map { it.getString("id") })

        // The reply already holds the new playback snapshot, while actual playback is polled for.
        val played = JSONObject(menu("""{"action":"play_local","id":"${videos[1].getString("id")}"}""").body)
        assertEquals("app:video-b.mp4", played.getJSONObject("playback").getString("id"))
        assertTrue(Box.until { service.media?.isPlaying == true })
        assertEquals(400, menu("""{"action":"pick_video","folder":"NOWHERE:films"}""").status)
    }

    @Test
    fun bleBridgePutsWifiFromThePhoneOnTheClipboard() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The first attempt only reports missing permissions and asks the activity for
        // BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT, in that order.
        menu("""{"action":"ble_bridge","value":true}""")
        assertEquals("BLE: brak uprawnień Bluetooth (Android 12+).", state().getString("ble"))
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList(),
        )

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        adapter.name = "Mapping Box"
        menu("""{"action":"ble_bridge","value":true}""")
        assertTrue(Box.until { state().getString("ble") == "BLE aktywny — widoczny dla Web Bluetooth." })
        assertTrue(shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids.contains(ParcelUuid(BleSetupBridge.SERVICE_UUID)))

        // The shadow of the recorded server delivers write requests to the box's own callback,
        // letting the test act as the phone.
        val server = checkNotNull(RecordingBluetoothManager.opened)
        val gatt: ShadowBluetoothGattServer = Shadow.extract(server)
        val wifi = server.getService(BleSetupBridge.SERVICE_UUID).getCharacteristic(BleSetupBridge.WRITE_WIFI_CHAR_UUID)
        val phone = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Arguments follow onCharacteristicWriteRequest: device, request id, characteristic,
        // prepared-write flag, response-needed flag, offset, value. This payload lacks the S:
        // field and gets the format status, leaving bleMessage unset.
        gatt.notifyOnCharacteristicWriteRequest(phone, 1, wifi, false, true, 0, "WIFI:T:WPA;P:bez-nazwy;;".toByteArray())
        assertEquals("BLE: niepoprawny format Wi-Fi.", state().getString("ble"))
        assertTrue(state().isNull("bleMessage"))

        // A complete payload yields the status built from the parsed credentials, puts the
        // password on the clipboard and opens the add-networks screen.
        gatt.notifyOnCharacteristicWriteRequest(phone, 2, wifi, false, true, 0, "WIFI:T:WPA;S:Pracownia;P:tajne 123;;".toByteArray())
        val credentials = WifiCredentials("Pracownia", "tajne 123", "WPA")
        assertTrue(Box.until { state().optString("bleMessage") == WifiSetupHelper.statusMessage(credentials, true) })
        assertEquals("tajne 123", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, shadowOf(app).nextStartedActivity.action)
        assertEquals(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, wifi.permissions)

        // A long write arrives in prepared chunks and is applied whole when executed.
        val long = "WIFI:T:WPA;S:Pracownia-2;P:dlugie haslo sieci;;".toByteArray()
        // Two prepared chunks at offsets 0 and 20 cover the whole payload; the result is checked
        // only after onExecuteWrite with execute true.
        gatt.notifyOnCharacteristicWriteRequest(phone, 3, wifi, true, true, 0, long.copyOfRange(0, 20))
        gatt.notifyOnCharacteristicWriteRequest(phone, 4, wifi, true, true, 20, long.copyOfRange(20, long.size))
        gatt.gattServerCallback.onExecuteWrite(phone, 5, true)
        val longCredentials = WifiCredentials("Pracownia-2", "dlugie haslo sieci", "WPA")
        assertTrue(Box.until { state().optString("bleMessage") == WifiSetupHelper.statusMessage(longCredentials, true) })

        menu("""{"action":"ble_bridge","value":false}""")
        assertTrue(gatt.isClosed)
    }

    @Test
    fun localHotspotNeedsPermissionAndStops() {
        // Without NEARBY_WIFI_DEVICES, the action answers with the missing-consent status and
        // requests that permission.
        val missing = JSONObject(menu("""{"action":"test_hotspot"}""").body)
        assertEquals("Brak zgody na Wi-Fi / lokalizację.", missing.getString("hotspot"))
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, shadowOf(activity.get()).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val starting = JSONObject(menu("""{"action":"test_hotspot"}""").body)
        assertEquals("Uruchamianie lokalnego hotspotu…", starting.getString("hotspot"))
        val stopped = JSONObject(menu("""{"action":"stop_hotspot"}""").body)
        assertEquals("Hotspot wyłączony.", stopped.getString("hotspot"))
    }
}
