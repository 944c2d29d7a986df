/*
 * Runs a Bluetooth LE GATT server that lets a nearby client, such as a Web Bluetooth page, send
 * Wi-Fi credentials to this device. start opens the server with one primary service holding a
 * credentials write characteristic and a readable status characteristic, then advertises the
 * service UUID; stop tears both down. Writes to the credentials characteristic are decoded as
 * UTF-8, parsed by WifiSetupHelper.parse and passed to onWifiCredentials. A write arrives either
 * whole or as prepared chunks that onExecuteWrite joins. Each step records a Polish message in
 * statusText; statusText(lang) maps it to English, and read requests return that message.
 */
package pl.mireto.mappingbox

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import java.util.UUID

/**
 * onWifiCredentials is called once for each payload that WifiSetupHelper.parse accepts, whether it
 * came as a single write or as a joined long write.
 */
class BleSetupBridge(
    private val context: Context,
    private val onWifiCredentials: (WifiCredentials) -> Unit
) {
    companion object {
        /**
         * The service and both characteristic UUIDs are also what a client must look up, so
         * changing them breaks existing clients.
         */
        val SERVICE_UUID: UUID = UUID.fromString("0000feed-0000-1000-8000-00805f9b34fb")
        val WRITE_WIFI_CHAR_UUID: UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb")
        val READ_STATUS_CHAR_UUID: UUID = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Set true by start even when start returns early on missing hardware, permissions or adapter,
     * so enabled tells what was requested, not whether the bridge is running.
     */
    @Volatile
    private var enabledState: Boolean = false
    val enabled: Boolean
        get() = enabledState

    /**
     * Written from start, stop and the GATT and advertise callbacks, which is why it is volatile;
     * statusText(lang) matches its exact Polish wording, so both places must change together.
     */
    @Volatile
    var statusText: String = "Mostek BLE wyłączony."
        private set

    /** Status w zadanym języku; dla "en" tłumaczy znane komunikaty. */
    fun statusText(lang: String = "pl"): String =
        if (I18n.normalize(lang) != "en") statusText
        else when {
            // Exact messages are compared first; variable messages are matched by prefix and
            // rewritten in place, e.g. a connect message ending in "klientem." becomes "BLE:
            // connected to client.".
            statusText == "Mostek BLE wyłączony." -> "BLE bridge disabled."
            statusText == "BLE: brak sprzętu Bluetooth LE." -> "BLE: no Bluetooth LE hardware."
            statusText == "BLE: brak uprawnień Bluetooth (Android 12+)." -> "BLE: missing Bluetooth permission (Android 12+)."
            statusText == "BLE: włącz Bluetooth w ustawieniach odtwarzacza." -> "BLE: enable Bluetooth in player settings."
            statusText == "BLE: nie udało się otworzyć serwera GATT." -> "BLE: failed to open GATT server."
            statusText == "BLE GATT gotowy (urządzenie nie wspiera rozgłaszania LE)." -> "BLE GATT ready (device does not support LE advertising)."
            statusText == "BLE aktywny — widoczny dla Web Bluetooth." -> "BLE active — visible to Web Bluetooth."
            statusText.startsWith("BLE GATT gotowy (błąd rozgłaszania:") -> statusText.replace("BLE GATT gotowy (błąd rozgłaszania:", "BLE GATT ready (advertising error:")
            statusText == "BLE uruchamiany…" -> "Starting BLE…"
            statusText == "BLE: brak uprawnień systemowych Bluetooth." -> "BLE: missing system Bluetooth permissions."
            statusText.startsWith("BLE: niedostępny (") -> statusText.replace("BLE: niedostępny (", "BLE: unavailable (")
            statusText.startsWith("BLE: połączono z ") -> statusText.replace("BLE: połączono z ", "BLE: connected to ").replace("klientem", "client")
            statusText.startsWith("BLE: odebrano Wi-Fi") -> statusText.replace("BLE: odebrano Wi-Fi", "BLE: received Wi-Fi")
            statusText == "BLE: niepoprawny format Wi-Fi." -> "BLE: invalid Wi-Fi format."
            else -> statusText
        }

    /**
     * The advertiser and its callback are kept together because stopAdvertising needs the same
     * callback instance that started advertising.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    private var advertiseCallback: AdvertiseCallback? = null
    private var gattServer: BluetoothGattServer? = null
    /**
     * Updated to OK or ERR text after each credentials write.
     */
    private var statusCharacteristic: BluetoothGattCharacteristic? = null
    /** Chunks of a long (prepared) Wi-Fi write per client address, joined at their offsets until executed. */
    private val preparedWifi = mutableMapOf<String?, ByteArray>()

    /**
     * Disabling goes through stop; enabling goes through start, which itself calls stop first.
     */
    fun setEnabled(enable: Boolean) {
        if (!enable) {
            stop()
            return
        }
        start()
    }

    private fun hasBlePermissions(): Boolean {
        // BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT are runtime permissions only from Android 12
        // (API 31); on older versions the install-time Bluetooth permissions are assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val adGranted = context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
            val conGranted = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            return adGranted && conGranted
        }
        return true
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Closing any previous server and advertiser first makes repeated calls restart cleanly
        // instead of leaking a second GATT server.
        stop()
        enabledState = true
        try {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                statusText = "BLE: brak sprzętu Bluetooth LE."
                return
            }
            if (!hasBlePermissions()) {
                statusText = "BLE: brak uprawnień Bluetooth (Android 12+)."
                return
            }
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
            if (manager == null || adapter == null || !adapter.isEnabled) {
                statusText = "BLE: włącz Bluetooth w ustawieniach odtwarzacza."
                return
            }
            // gattCallback must be initialized before this call; it is a property declared further
            // down, but start is only invoked after construction, so it is set by then.
            val server = manager.openGattServer(context, gattCallback) ?: run {
                statusText = "BLE: nie udało się otworzyć serwera GATT."
                return
            }
            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // PERMISSION_WRITE_ENCRYPTED makes the stack reject writes over an unencrypted link,
            // so a client has to bond before credentials are accepted.
            val writeWifi = BluetoothGattCharacteristic(
                WRITE_WIFI_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
            )
            val readStatus = BluetoothGattCharacteristic(
                READ_STATUS_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ
            )
            // The characteristic starts as READY; read requests are answered in
            // onCharacteristicReadRequest from statusText.
            readStatus.value = "READY".toByteArray(Charsets.UTF_8)
            service.addCharacteristic(writeWifi)
            service.addCharacteristic(readStatus)
            server.addService(service)
            gattServer = server
            statusCharacteristic = readStatus

            // A null advertiser means the hardware cannot advertise; the GATT server stays open so
            // an already-connected client can still use it.
            val bleAdvertiser = adapter.bluetoothLeAdvertiser
            if (bleAdvertiser == null) {
                statusText = "BLE GATT gotowy (urządzenie nie wspiera rozgłaszania LE)."
                return
            }
            // Low-latency mode with timeout 0 advertises continuously with no time limit until
            // stop; it must be connectable so clients can open GATT.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .build()
            // Including the service UUID lets a client filter its scan by service.
            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .addServiceUuid(ParcelUuid(SERVICE_UUID))
                .build()
            // The start result arrives asynchronously and overwrites the starting message set
            // below.
            val callback = object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                    statusText = "BLE aktywny — widoczny dla Web Bluetooth."
                }

                override fun onStartFailure(errorCode: Int) {
                    statusText = "BLE GATT gotowy (błąd rozgłaszania: $errorCode)."
                }
            }
            advertiser = bleAdvertiser
            advertiseCallback = callback
            bleAdvertiser.startAdvertising(settings, data, callback)
            statusText = "BLE uruchamiany…"
        } catch (_: SecurityException) {
            statusText = "BLE: brak uprawnień systemowych Bluetooth."
        } catch (e: Throwable) {
            statusText = "BLE: niedostępny (${e.javaClass.simpleName})."
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // Every teardown step has its own catch, so a failure to stop advertising does not keep
        // the server from being closed.
        enabledState = false
        try {
            advertiseCallback?.let { advertiser?.stopAdvertising(it) }
        } catch (_: Throwable) {
        }
        advertiseCallback = null
        advertiser = null
        try {
            gattServer?.close()
        } catch (_: Throwable) {
        }
        gattServer = null
        statusCharacteristic = null
        statusText = "Mostek BLE wyłączony."
    }

    private val gattCallback = object : BluetoothGattServerCallback() {
        // Only connects update the status; a disconnect leaves the last message in place.
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                val name = device?.address ?: "klientem"
                statusText = "BLE: połączono z $name."
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?
        ) {
            try {
                val value = statusText.toByteArray(Charsets.UTF_8)
                // Long reads come in at growing offsets: for a 30-byte status, offset 22 returns
                // the last 8 bytes, and offset 30 or more returns an empty array, which ends the
                // read.
                val response = if (offset < 0 || offset >= value.size) ByteArray(0) else value.copyOfRange(offset, value.size)
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, response)
            } catch (_: Throwable) {
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            try {
                // Prepared chunks are only buffered and acknowledged with their data echoed back;
                // parsing waits for onExecuteWrite.
                if (characteristic?.uuid == WRITE_WIFI_CHAR_UUID && value != null && preparedWrite) {
                    val previous = preparedWifi[device?.address] ?: ByteArray(0)
                    // The buffer grows to cover the farthest chunk: a 20-byte chunk at offset 0,
                    // then a 10-byte chunk at offset 20, gives a 30-byte buffer with the second
                    // chunk copied in at index 20.
                    preparedWifi[device?.address] = previous.copyOf(maxOf(previous.size, offset + value.size)).also { value.copyInto(it, offset) }
                    if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                    return
                }
                // Reached for a single write, or for the joined buffer replayed by onExecuteWrite
                // with offset 0.
                if (characteristic?.uuid == WRITE_WIFI_CHAR_UUID && value != null) {
                    // Trimming removes leading and trailing whitespace or newlines a client may
                    // add before parsing.
                    val payload = value.toString(Charsets.UTF_8).trim()
                    val credentials = WifiSetupHelper.parse(payload)
                    if (credentials != null) {
                        statusText = "BLE: odebrano Wi-Fi (${credentials.ssid})."
                        statusCharacteristic?.value = "OK:${credentials.ssid}".toByteArray(Charsets.UTF_8)
                        onWifiCredentials(credentials)
                        if (responseNeeded) {
                            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                        }
                        return
                    }
                    statusText = "BLE: niepoprawny format Wi-Fi."
                    statusCharacteristic?.value = "ERR:FORMAT".toByteArray(Charsets.UTF_8)
                }
                // Reached for a payload that fails to parse, an empty value or any other
                // characteristic; each gets a failure response when one is requested.
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
                }
            } catch (_: Throwable) {
            }
        }

        /** Runs a completed long write as one write of the joined chunks; a cancelled one is dropped. */
        @SuppressLint("MissingPermission")
        override fun onExecuteWrite(device: BluetoothDevice?, requestId: Int, execute: Boolean) {
            // Removing the buffer first discards the chunks whether the client executes or
            // cancels, so the next long write from that address starts empty.
            val value = preparedWifi.remove(device?.address)
            val wifi = gattServer?.getService(SERVICE_UUID)?.getCharacteristic(WRITE_WIFI_CHAR_UUID)
            // Replaying with responseNeeded true answers the execute request through the write
            // handler; a cancel, or nothing buffered, gets a plain success response.
            if (execute && value != null && wifi != null) onCharacteristicWriteRequest(device, requestId, wifi, false, true, 0, value)
            else runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
        }
    }
}
