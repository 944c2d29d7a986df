/*
 * Finds other devices on the local network that advertise `_http._tcp.` services named `box-…`,
 * reads update metadata from each, and stages a newer APK for installation. The APK can come from
 * a chosen peer, from an HTTPS manifest, or from a file the user picks. Network and file work runs
 * on one background thread, and each result is posted back to the main looper. A result is dropped
 * there if `operationEpoch` has moved on or the object is stopped. Each public action first stops
 * discovery and bumps the epoch, and `busy` keeps checks, downloads and imports from overlapping.
 * `snapshot()` exposes stage, message, progress, peers and the online offer as JSON after
 * `onChanged`, `onReady` fires once an APK is staged, and `close()` ends the daily online check,
 * discovery and the worker thread.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * `ownAlias` is compared with each discovered service name so this device skips itself.
 * `onChanged` runs on every state change until closed, and `onReady` runs only after an APK has
 * been staged and verified.
 */
class PeerApkUpdates(
    private val context: Context,
    private val ownAlias: () -> String,
    private val onChanged: () -> Unit,
    private val onReady: () -> Unit,
) : Closeable {
    /**
     * Metadata read from a peer's `/peer-update-info`. `id` comes from the endpoint and keys the
     * `peers` map, so probing the same endpoint again replaces its entry.
     */
    data class Peer(
        val endpoint: PeerUpdatePolicy.Endpoint,
        val name: String,
        val versionName: String,
        val versionCode: Long,
        val apkBytes: Long,
        val checksum: String,
    ) {
        val id: String get() = endpoint.id
    }

    /**
     * Background work and NSD callbacks post their results here, so non-volatile state is changed
     * on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs probes, online checks and downloads one after another in
     * submission order, and it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "peer-update-io").apply { isDaemon = true } }
    /**
     * Null when the system has no NSD service; `startDiscovery` then reports an error and manual
     * IP entry remains.
     */
    private val nsd: NsdManager? = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
    /**
     * Insertion-ordered, so `snapshot` lists peers in the order their probes succeeded.
     */
    private val peers = linkedMapOf<String, Peer>()
    /**
     * Services waiting to be resolved; `onServiceFound` drops new entries once it holds 24.
     */
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private val updatePrefs = context.getSharedPreferences("mapping", Context.MODE_PRIVATE)
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * True while one `resolveService` call is outstanding; `resolveNext` waits for it to finish.
     */
    private var resolving = false
    /**
     * One of idle, scanning, error, empty, ready, online-idle, online-checking, online-available,
     * online-current, downloading, staged or cancelled. The periodic check, the scan timeout and
     * `cancel` branch on it.
     */
    private var stage = "idle"
    private var detail = ""
    private var progress = 0
    // Operation counter: results of async work started under an older value are ignored.
    private var operationEpoch = 0
    /**
     * Set from the start of an online check, download or import until its result is posted. Most
     * public methods refuse to start while it is set.
     */
    private var busy = false
    /**
     * Restored from the `mapping` preferences through `OnlineUpdatePolicy.resolveManifestUrl`;
     * `setOnlineUrl` writes the same key.
     */
    private var onlineUrl = OnlineUpdatePolicy.resolveManifestUrl(updatePrefs.getString("online_update_manifest_url", null))
    private var onlineOffer: OnlineUpdatePolicy.Offer? = null
    /**
     * Read once on first use: `longVersionCode` on API 28+, otherwise the deprecated int
     * `versionCode` widened to Long.
     */
    private val installedCode: Long by lazy {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }
    /**
     * The HTTP connection now open on the worker, published so `cancel` and `close` can disconnect
     * it from the main thread and unblock a pending read.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Polled by the worker's read loops between chunks; reset at the start of each busy operation.
     */
    @Volatile private var cancellationRequested = false
    @Volatile private var stopped = false
    /**
     * First runs 30 s after construction, then every 24 × 60 × 60 × 1000 = 86,400,000 ms. A tick
     * that is skipped because of busy, scanning or an empty URL still reschedules itself; only
     * `stopped` or `close` ends the chain.
     */
    private val periodicOnlineCheck = object : Runnable {
        override fun run() {
            if (stopped) return
            if (onlineUrl.isNotBlank() && !busy && stage != "scanning") checkOnline()
            handler.postDelayed(this, 24L * 60L * 60L * 1000L)
        }
    }

    init {
        handler.postDelayed(periodicOnlineCheck, 30_000L)
    }

    /**
     * Every UI notification goes through here, so nothing reaches `onChanged` after `close`.
     */
    private fun stateChanged() {
        if (!stopped) onChanged()
    }

    private fun setStage(next: String, message: String = "") {
        stage = next
        detail = message
        stateChanged()
    }

    /**
     * Called on the main thread so it sees consistent state. `newer` compares with the installed
     * code: for example, a peer with 42 against installed 41 gives true.
     */
    fun snapshot(): JSONObject {
        val peerJson = JSONArray()
        peers.values.forEach { peer ->
            peerJson.put(JSONObject()
                .put("id", peer.id)
                .put("name", peer.name)
                .put("address", peer.endpoint.origin)
                .put("versionName", peer.versionName)
                .put("versionCode", peer.versionCode)
                .put("bytes", peer.apkBytes)
                .put("newer", peer.versionCode > installedCode))
        }
        // A missing offer is written as `JSONObject.NULL`, so the `onlineOffer` key is always
        // present.
        return JSONObject()
            .put("stage", stage)
            .put("message", detail)
            .put("progress", progress)
            .put("localVersionCode", installedCode)
            .put("busy", busy)
            .put("onlineUrl", onlineUrl)
            .put("onlineOffer", onlineOffer?.let { JSONObject()
                    .put("versionName", it.versionName)
                    .put("versionCode", it.versionCode)
                    .put("bytes", it.apkBytes)
                    .put("notes", it.notes) } ?: JSONObject.NULL)
            .put("peers", peerJson)
    }

    /**
     * Returns false when closed, busy or when discovery cannot start; on true, the scan ends on
     * its own after 6.5 s.
     */
    fun startDiscovery(): Boolean {
        if (stopped || busy) return false
        stopDiscovery()
        // Captured by every callback of this scan; any later action bumps the counter and silences
        // them.
        val epoch = ++operationEpoch
        // Clearing before setting `scanning` means the UI never shows peers from an earlier scan.
        peers.clear()
        progress = 0
        setStage("scanning")
        val manager = nsd ?: run {
            setStage("error", "Wykrywanie mDNS jest niedostępne. Wpisz IP odtwarzacza.")
            return false
        }
        val listener = object : NsdManager.DiscoveryListener {
            // NSD calls back on its own thread, so each callback hands its work to the main looper.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { handler.post {
                // A late failure from a superseded scan must not overwrite the stage of the
                // current operation.
                if (operationEpoch == epoch && !stopped) {
                    stopDiscovery()
                    setStage("error", "Wykrywanie sieciowe niedostępne. Wpisz IP odtwarzacza.")
                }
            } }
            // Stop and lost events need no handling: the timeout and `stopDiscovery` end the scan,
            // and peers stay listed until the next scan.
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onServiceFound(serviceInfo: NsdServiceInfo) { handler.post {
                // `discovery` is null once the scan has been stopped, by the timeout or by another
                // action, with the same epoch.
                if (operationEpoch != epoch || stopped || discovery == null) return@post
                // Only names starting with `box-`, ignoring case, count as players; other HTTP
                // services on the network are ignored.
                if (!serviceInfo.serviceName.lowercase().startsWith("box-")) return@post
                if (serviceInfo.serviceName.equals(ownAlias(), ignoreCase = true)) return@post
                // Caps the pending resolves at 24 so a crowded network cannot grow the queue
                // without bound.
                if (resolveQueue.size >= 24) return@post
                resolveQueue.add(serviceInfo)
                resolveNext(epoch)
            } }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
        }
        discovery = listener
        try {
            manager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            stopDiscovery()
            setStage("error", "Wykrywanie sieciowe niedostępne. Wpisz IP odtwarzacza.")
            return false
        }
        // Ends the scan after 6.5 s. The stage check leaves alone a scan already ended by an error
        // or a cancel, and the epoch check leaves alone a newer operation.
        handler.postDelayed({
            if (!stopped && operationEpoch == epoch && stage == "scanning") {
                stopDiscovery()
                // For example, two successful probes give `ready` with an empty message, and none
                // give `empty` with a hint to enter an IP.
                setStage(if (peers.isEmpty()) "empty" else "ready",
                    if (peers.isEmpty()) "Nie znaleziono odtwarzaczy. Spróbuj ponownie lub wpisz IP." else "")
            }
        }, 6_500)
        return true
    }

    // NSD resolves one service at a time, so found services are queued and resolved sequentially.
    private fun resolveNext(epoch: Int) {
        // One resolve at a time. Each completion calls back here, so the queue drains until it is
        // empty or the epoch changes.
        if (resolving || stopped || operationEpoch != epoch) return
        val next = resolveQueue.poll() ?: return
        val manager = nsd ?: return
        resolving = true
        @Suppress("DEPRECATION")
        try {
            // Resolve callbacks also arrive off the main thread and are posted to the handler
            // before touching state.
            manager.resolveService(next, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { handler.post {
                    // A failed resolve only frees the slot so the next queued service is tried.
                    resolving = false
                    resolveNext(epoch)
                } }
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) { handler.post {
                    resolving = false
                    // A resolve that finishes after the scan ended is discarded. The call to
                    // `resolveNext` then returns at once, because `stopDiscovery` emptied the
                    // queue or the epoch differs.
                    if (operationEpoch != epoch || stage != "scanning") {
                        resolveNext(epoch)
                        return@post
                    }
                    // Only an IPv4 host is used; any other host leaves an empty address before the
                    // colon for `parseEndpoint` to judge.
                    val host = serviceInfo.host as? Inet4Address
                    val endpoint = PeerUpdatePolicy.parseEndpoint("${host?.hostAddress.orEmpty()}:${serviceInfo.port}")
                    // The probe is queued on the executor, so resolving continues without waiting
                    // for the HTTP request.
                    if (endpoint != null && !isSelf(endpoint)) probe(endpoint, epoch)
                    resolveNext(epoch)
                } }
            })
        } catch (_: Exception) {
            // A synchronous throw is treated like a failed resolve so the queue keeps moving.
            resolving = false
            resolveNext(epoch)
        }
    }

    /**
     * Errors from stopping are ignored. Resolve callbacks already in flight are handled by their
     * epoch and stage checks.
     */
    private fun stopDiscovery() {
        discovery?.let { runCatching { nsd?.stopServiceDiscovery(it) } }
        discovery = null
        resolveQueue.clear()
        resolving = false
    }

    /**
     * Compares the textual address of every local interface address with the endpoint's IP. If
     * interfaces cannot be listed, the endpoint counts as not local.
     */
    private fun isSelf(endpoint: PeerUpdatePolicy.Endpoint): Boolean {
        val interfaces = runCatching { NetworkInterface.getNetworkInterfaces() }.getOrNull() ?: return false
        for (iface in Collections.list(interfaces)) {
            for (address in Collections.list(iface.inetAddresses)) {
                if (address.hostAddress == endpoint.ip) return true
            }
        }
        return false
    }

    /**
     * Validation runs before the epoch is bumped, so a bad or local address reports an error
     * without cancelling the scan or probe in progress.
     */
    fun probeManual(raw: String): Boolean {
        if (stopped || busy) return false
        val endpoint = PeerUpdatePolicy.parseEndpoint(raw) ?: run {
            setStage("error", "Wpisz lokalny adres IPv4, np. 192.168.1.20:8080.")
            return false
        }
        if (isSelf(endpoint)) {
            setStage("error", "Nie można aktualizować odtwarzacza z niego samego.")
            return false
        }
        stopDiscovery()
        val epoch = ++operationEpoch
        progress = 0
        // Uses the `scanning` stage with `discovery` null, which `probe` reads as a manual check
        // that ends in `ready` or `empty`.
        setStage("scanning", "Sprawdzanie wskazanego odtwarzacza…")
        probe(endpoint, epoch)
        return true
    }

    /**
     * Any exception from `readPeer`, including malformed JSON or a network error, becomes a null
     * peer.
     */
    private fun probe(endpoint: PeerUpdatePolicy.Endpoint, epoch: Int) {
        executor.execute {
            val peer = runCatching { readPeer(endpoint) }.getOrNull()
            handler.post {
                // Also dropped while busy, so a late probe cannot change the stage in the middle
                // of a download.
                if (stopped || epoch != operationEpoch || busy) return@post
                if (peer != null) {
                    peers[peer.id] = peer
                    // While discovery runs the stage stays scanning, so later services are still
                    // resolved and the 6.5 s timeout stops the discovery.
                    if (discovery == null) setStage("ready") else stateChanged()
                } else if (discovery == null && peers.isEmpty()) {
                    // Failed probes during a network scan stay silent, and the scan timeout
                    // reports `empty` instead.
                    setStage("empty", "Brak zgodnego odtwarzacza pod podanym adresem.")
                }
            }
        }
    }

    /**
     * Returns null unless the reply is a 200 with an explicit `Content-Length` of at most 4096.
     * The body must be 1–4096 bytes of JSON naming this product, and its metadata must pass
     * `validPeerMetadata`.
     */
    private fun readPeer(endpoint: PeerUpdatePolicy.Endpoint): Peer? {
        val targetConnection = URL(endpoint.origin + "/peer-update-info").openConnection() as HttpURLConnection
        // Redirects are not followed, so only the probed address itself can answer.
        targetConnection.instanceFollowRedirects = false
        targetConnection.connectTimeout = 2_500
        targetConnection.readTimeout = 3_500
        try {
            val contentLength = PeerUpdatePolicy.parseContentLength(targetConnection.getHeaderField("Content-Length"))
            // A missing or unparsable `Content-Length` rejects the peer outright.
            if (targetConnection.responseCode != HttpURLConnection.HTTP_OK || contentLength == null || contentLength > 4096) return null
            val raw = targetConnection.inputStream.use { input ->
                // One spare byte detects bodies longer than the allowed size.
                val buffer = ByteArray(4097)
                // Keeps reading until the 4097-byte buffer is full or the stream ends, since a
                // single read may return only part of the body.
                var read = 0
                while (read < buffer.size) {
                    val count = input.read(buffer, read, buffer.size - read)
                    if (count < 0) break
                    read += count
                }
                // For example, 4097 bytes read means the body was longer than allowed, and 0 bytes
                // means it was empty; both give null.
                if (read !in 1..4096) null else buffer.copyOf(read)
            } ?: return null
            val json = JSONObject(String(raw, Charsets.UTF_8))
            if (json.optString("product") != "AndroidMappingBox") return null
            // A missing number becomes -1, leaving its rejection to `validPeerMetadata`.
            val versionCode = json.optLong("versionCode", -1)
            val bytes = json.optLong("apkBytes", -1)
            // Lowercased so it matches the lowercase hex digest built in `stageStream`.
            val checksum = json.optString("sha256").lowercase()
            if (!PeerUpdatePolicy.validPeerMetadata(json.optString("packageName"), context.packageName, versionCode, bytes, checksum)) {
                return null
            }
            // Display fields are cut to 64 characters, and a blank name falls back to the endpoint
            // id.
            return Peer(endpoint,
                json.optString("name").take(64).ifBlank { endpoint.id },
                json.optString("versionName").take(64),
                versionCode,
                bytes,
                checksum)
        } finally {
            targetConnection.disconnect()
        }
    }

    /**
     * An empty string clears the URL. The epoch bump discards pending scan or probe results, and
     * the stored offer is dropped because it belonged to the old URL.
     */
    fun setOnlineUrl(raw: String): Boolean {
        if (stopped || busy) return false
        val url = raw.trim()
        if (url.isNotEmpty() && !OnlineUpdatePolicy.isManifestUrl(url)) {
            setStage("error", "Wymagany publiczny adres HTTPS zakończony .json.")
            return false
        }
        stopDiscovery()
        operationEpoch++
        onlineUrl = url
        onlineOffer = null
        // `apply()` writes the preference asynchronously. The in-memory value is already updated,
        // so the UI and the periodic check use it at once.
        updatePrefs.edit().putString("online_update_manifest_url", url).apply()
        progress = 0
        setStage("online-idle", if (url.isEmpty()) "Nie ustawiono adresu aktualizacji." else "Zapisano adres manifestu aktualizacji.")
        return true
    }

    /**
     * Returns false without starting when closed, busy or no URL is set; otherwise the outcome
     * arrives later through the stage.
     */
    fun checkOnline(): Boolean {
        if (stopped || busy) return false
        if (onlineUrl.isEmpty()) {
            setStage("error", "Najpierw ustaw adres HTTPS pliku update.json.")
            return false
        }
        stopDiscovery()
        val epoch = ++operationEpoch
        // Copied so the worker keeps fetching the URL that was current when the check started.
        val url = onlineUrl
        onlineOffer = null
        busy = true
        cancellationRequested = false
        progress = 0
        setStage("online-checking", "Sprawdzanie wersji w internecie…")
        executor.execute {
            var result: OnlineUpdatePolicy.Offer? = null
            var failure: String? = null
            try {
                result = fetchOnlineOffer(url)
            } catch (error: Exception) {
                // Exception messages are cut to 180 characters before being shown as the stage
                // message.
                failure = error.message?.take(180) ?: "Nie można pobrać informacji o aktualizacji."
            }
            handler.post {
                // Cleared before the stale check, so a discarded result still releases the lock.
                busy = false
                if (stopped || epoch != operationEpoch) return@post
                when {
                    // A cancel wins over any result, even one that finished successfully.
                    cancellationRequested -> setStage("cancelled", "Anulowano.")
                    failure != null -> setStage("error", failure)
                    else -> {
                        onlineOffer = result
                        // The offer is stored even when it is not newer; `downloadOnline`
                        // validates it again before use.
                        if (result != null && result.versionCode > installedCode) {
                            setStage("online-available", "Dostępna wersja ${result.versionName} (${result.versionCode}). ${result.notes}")
                        } else {
                            setStage("online-current", "Brak nowszej wersji.")
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Throws `IOException` with a message for the UI on any HTTP, size, cancel or parse problem.
     */
    private fun fetchOnlineOffer(url: String): OnlineUpdatePolicy.Offer {
        val targetConnection = URL(url).openConnection() as HttpURLConnection
        connection = targetConnection
        targetConnection.instanceFollowRedirects = false
        targetConnection.connectTimeout = 6_000
        targetConnection.readTimeout = 10_000
        // Asks for an unencoded body, so `Content-Length` and the byte limit apply to the bytes
        // actually read.
        targetConnection.setRequestProperty("Accept-Encoding", "identity")
        try {
            if (targetConnection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Serwer manifestu: HTTP ${targetConnection.responseCode}.")
            }
            val contentLength = PeerUpdatePolicy.parseContentLength(targetConnection.getHeaderField("Content-Length"))
            // A missing length is accepted here, unlike for peers; the 8,193-byte buffer still
            // bounds the body.
            if (contentLength != null && contentLength > 8_192) throw IOException("Manifest jest za duży.")
            val raw = targetConnection.inputStream.use { input ->
                val buffer = ByteArray(8_193)
                var count = 0
                while (count < buffer.size) {
                    // Checked before each read so a cancel stops the loop without waiting for the
                    // whole manifest.
                    if (cancellationRequested || stopped) throw IOException("Anulowano.")
                    val read = input.read(buffer, count, buffer.size - count)
                    if (read < 0) break
                    count += read
                }
                // 8,193 bytes read means the manifest was over the 8,192-byte limit.
                if (count !in 1..8_192) throw IOException("Nieprawidłowa długość manifestu.")
                buffer.copyOf(count)
            }
            // `parseManifest` returns null for a manifest it rejects, and this is turned into a
            // readable error.
            return OnlineUpdatePolicy.parseManifest(raw.toString(Charsets.UTF_8), context.packageName)
                ?: throw IOException("Nieprawidłowy manifest: sprawdź pakiet, wersję, URL i SHA-256.")
        } finally {
            // Cleared before disconnecting so `cancel` does not disconnect a connection that is
            // already finished.
            connection = null
            targetConnection.disconnect()
        }
    }

    /**
     * Re-checks the stored offer against the installed version, because the offer was stored even
     * when it was not newer.
     */
    fun downloadOnline(): Boolean {
        val offer = onlineOffer
        if (offer == null || stopped || busy ||
            !PeerUpdatePolicy.validOffer(offer.packageName, context.packageName,
                offer.versionCode, installedCode, offer.apkBytes, offer.sha256)) {
            return false
        }
        stopDiscovery()
        val epoch = ++operationEpoch
        busy = true
        cancellationRequested = false
        progress = 0
        setStage("downloading", "Pobieranie aktualizacji internetowej: ${offer.versionName}")
        executor.execute {
            var failure: String? = null
            try {
                downloadOnlineAndStage(offer, epoch)
            } catch (error: Exception) {
                failure = error.message?.take(180) ?: "Pobieranie APK nie powiodło się."
            }
            handler.post {
                busy = false
                if (stopped || epoch != operationEpoch) return@post
                when {
                    cancellationRequested -> setStage("cancelled", "Pobieranie przerwano.")
                    failure == null -> {
                        // Progress is capped at 99 during the transfer and reaches 100 only after
                        // the APK is staged.
                        progress = 100
                        setStage("staged", "APK sprawdzony. Potwierdź instalację w Androidzie.")
                        onReady()
                    }
                    else -> setStage("error", failure)
                }
            }
        }
        return true
    }

    // Redirects are followed manually so every hop can be checked to stay on HTTPS.
    private fun downloadOnlineAndStage(offer: OnlineUpdatePolicy.Offer, epoch: Int) {
        // Tries at most five requests. The fifth request answering with another redirect throws,
        // so at most four redirects are followed.
        var current = offer.apkUrl
        for (redirect in 0 until 5) {
            // Checked before each hop so a cancel or a newer operation stops the chain between
            // requests.
            if (cancellationRequested || stopped || epoch != operationEpoch) throw IOException("Pobieranie przerwano.")
            if (!OnlineUpdatePolicy.isHttpsUrl(current)) throw IOException("Niedozwolony adres APK.")
            val targetConnection = URL(current).openConnection() as HttpURLConnection
            connection = targetConnection
            targetConnection.instanceFollowRedirects = false
            targetConnection.connectTimeout = 6_000
            targetConnection.readTimeout = 20_000
            targetConnection.setRequestProperty("Accept-Encoding", "identity")
            try {
                when (targetConnection.responseCode) {
                    HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_SEE_OTHER, 307, 308 -> {
                        if (redirect == 4) throw IOException("Za dużo przekierowań do APK.")
                        val target = targetConnection.getHeaderField("Location") ?: throw IOException("Brak adresu przekierowania APK.")
                        current = URL(URL(current), target).toString()
                        if (!OnlineUpdatePolicy.isHttpsUrl(current)) throw IOException("Niedozwolone przekierowanie aktualizacji.")
                    }
                    HttpURLConnection.HTTP_OK -> {
                        val contentLength = PeerUpdatePolicy.parseContentLength(targetConnection.getHeaderField("Content-Length"))
                        // A missing length is tolerated, but a declared one must equal the
                        // manifest size; `stageStream` enforces the size again while reading.
                        if (contentLength != null && contentLength != offer.apkBytes) throw IOException("Rozmiar APK różni się od manifestu.")
                        targetConnection.inputStream.use { stageStream(it, offer.apkBytes, offer.sha256, offer.versionCode, epoch) }
                        return
                    }
                    else -> throw IOException("Serwer APK: HTTP ${targetConnection.responseCode}.")
                }
            } finally {
                // Runs on the redirect branch too, so each hop's connection is closed before the
                // next one opens.
                connection = null
                targetConnection.disconnect()
            }
        }
    }

    /**
     * Returns false when closed, busy or when the id is not among the discovered peers.
     */
    fun download(id: String): Boolean {
        if (stopped || busy) return false
        val peer = peers[id] ?: return false
        // The peer's own package name was already checked in `readPeer`, so this call repeats the
        // local name and checks mainly that the version is newer, plus the size and checksum.
        if (!PeerUpdatePolicy.validOffer(context.packageName, context.packageName, peer.versionCode, installedCode, peer.apkBytes, peer.checksum)) {
            setStage("error", "Wybrany odtwarzacz nie ma nowszej zgodnej wersji.")
            return false
        }
        stopDiscovery()
        val epoch = ++operationEpoch
        busy = true
        cancellationRequested = false
        progress = 0
        setStage("downloading", "Pobieranie APK z ${peer.name}")
        executor.execute {
            var failure: String? = null
            try {
                downloadAndStage(peer, epoch)
            } catch (error: Exception) {
                failure = error.message?.take(180) ?: "Błąd pobierania aktualizacji."
            }
            handler.post {
                busy = false
                if (stopped || epoch != operationEpoch) return@post
                if (cancellationRequested) {
                    setStage("cancelled", "Pobieranie przerwano.")
                } else if (failure == null) {
                    progress = 100
                    setStage("staged", "APK gotowy. Potwierdź instalację w Androidzie.")
                    onReady()
                } else {
                    setStage("error", failure)
                }
            }
        }
        return true
    }

    /**
     * Has no expected size, hash or version. The -1 and nulls turn off those checks in
     * `stageStream`, leaving the free-space check, the size cap, the minimum length and
     * `validateCandidateApk`.
     */
    fun importApk(uri: Uri): Boolean {
        if (stopped || busy) return false
        stopDiscovery()
        val epoch = ++operationEpoch
        busy = true
        cancellationRequested = false
        progress = 0
        setStage("downloading", "Kopiowanie wybranego APK…")
        executor.execute {
            var failure: String? = null
            try {
                // `openInputStream` can return null, and this is reported like an unreadable file.
                val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Nie można otworzyć pliku APK.")
                input.use { stageStream(it, -1, null, null, epoch) }
            } catch (error: Exception) {
                failure = error.message?.take(180) ?: "Błąd odczytu APK."
            }
            handler.post {
                busy = false
                if (stopped || epoch != operationEpoch) return@post
                when {
                    cancellationRequested -> setStage("cancelled", "Kopiowanie przerwano.")
                    failure == null -> {
                        progress = 100
                        setStage("staged", "APK gotowy. Potwierdź instalację w Androidzie.")
                        onReady()
                    }
                    else -> setStage("error", failure)
                }
            }
        }
        return true
    }

    /**
     * Fetches the fixed `/MappingBox.apk` path. The reply must be a 200, with a length equal to
     * the advertised `apkBytes` and an APK MIME type.
     */
    private fun downloadAndStage(peer: Peer, epoch: Int) {
        val targetConnection = URL(peer.endpoint.origin + "/MappingBox.apk").openConnection() as HttpURLConnection
        connection = targetConnection
        targetConnection.instanceFollowRedirects = false
        targetConnection.connectTimeout = 3_500
        targetConnection.readTimeout = 12_000
        try {
            val contentLength = PeerUpdatePolicy.parseContentLength(targetConnection.getHeaderField("Content-Length"))
            // Parameters such as `; charset=…` are removed before the type is compared.
            val contentType = targetConnection.contentType?.substringBefore(';')
            // A missing `Content-Length` parses to null, which never equals `apkBytes`, so the
            // download is refused.
            if (targetConnection.responseCode != HttpURLConnection.HTTP_OK || contentLength != peer.apkBytes ||
                contentType != "application/vnd.android.package-archive") {
                throw IOException("Zdalny plik APK jest niedostępny lub zmienił rozmiar.")
            }
            targetConnection.inputStream.use { stageStream(it, peer.apkBytes, peer.checksum, peer.versionCode, epoch) }
        } finally {
            connection = null
            targetConnection.disconnect()
        }
    }

    // Writes the APK to a temporary file, verifies size, hash and version, then moves it into place.
    private fun stageStream(input: InputStream, expectedSize: Long, expectedHash: String?,
                            expectedVersion: Long?, epoch: Int) {
        // Before writing, requires room for the expected size plus `MIN_FREE_BYTES`. With an
        // unknown size (-1), it only requires free space above `MIN_FREE_BYTES`.
        val root = context.cacheDir
        if (!root.isDirectory || root.usableSpace <= PeerUpdatePolicy.MIN_FREE_BYTES ||
            (expectedSize > 0 && expectedSize > root.usableSpace - PeerUpdatePolicy.MIN_FREE_BYTES)) {
            throw IOException("Za mało miejsca na aktualizację.")
        }
        // A fixed temporary name. Work runs on the single worker thread and busy operations do not
        // overlap, so one staging at a time uses it.
        val temporary = File(root, "peer-update.apk.part")
        val destination = UpdateApkProvider.apkFile(context)
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            FileOutputStream(temporary).use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    // Checked every chunk. `shutdownNow` in `close` interrupts the thread, so the
                    // interrupt flag also ends the copy.
                    if (cancellationRequested || stopped || epoch != operationEpoch || Thread.currentThread().isInterrupted) {
                        throw IOException("Pobieranie przerwano.")
                    }
                    val count = input.read(buffer)
                    if (count < 0) break
                    // A zero-length read carries no data and is skipped without counting.
                    if (count == 0) continue
                    total += count
                    // The `MAX_APK_BYTES` cap applies even to imports without an expected size,
                    // and a known size is enforced as soon as it is exceeded.
                    if (total > PeerUpdatePolicy.MAX_APK_BYTES || (expectedSize > 0 && total > expectedSize)) {
                        throw IOException("Nieprawidłowy rozmiar pakietu APK.")
                    }
                    digest.update(buffer, 0, count)
                    output.write(buffer, 0, count)
                    if (expectedSize > 0) {
                        // For example, 30,000,000 of 40,000,000 bytes gives 75; the value is held
                        // at 99 until staging finishes.
                        val pct = ((total * 100L) / expectedSize).toInt().coerceIn(0, 99)
                        if (pct > progress) handler.post {
                            // Re-checked on the main thread, because the operation may have ended
                            // before this post runs.
                            if (!stopped && epoch == operationEpoch && busy) {
                                progress = pct
                                stateChanged()
                            }
                        }
                    }
                }
                // Flushes the file to storage before it is verified and renamed.
                output.fd.sync()
            }
            // Files under 4 bytes are rejected, and so is a stream that ended before the expected
            // size.
            if (total < 4L || (expectedSize > 0 && total != expectedSize)) throw IOException("Niepełny plik APK.")
            // Lowercase hex, for comparison with the lowercased checksum from peer metadata or the
            // manifest.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            if (expectedHash != null && actualHash != expectedHash) throw IOException("Suma SHA-256 pobranego APK jest niezgodna.")
            // `validateCandidateApk` returns an error message for a rejected file and null for an
            // accepted one.
            UpdateApkProvider.validateCandidateApk(context, temporary)?.let { throw IOException(it) }
            if (expectedVersion != null) {
                // The version is read from the temporary file itself, so a peer or manifest cannot
                // claim a version the APK does not carry.
                val info = context.packageManager.getPackageArchiveInfo(temporary.absolutePath, 0)
                    ?: throw IOException("Nieprawidłowe metadane pakietu APK.")
                val actualVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                if (actualVersion != expectedVersion) throw IOException("Wersja APK różni się od deklarowanej.")
            }
            // A final check after verification, so a cancelled operation never replaces the staged
            // APK.
            if (cancellationRequested || stopped || epoch != operationEpoch) throw IOException("Pobieranie przerwano.")
            // The delete and rename happen under `PeerUpdatePolicy.STAGING_LOCK`, so other code
            // that synchronizes on it sees either the old file or the new one.
            synchronized(PeerUpdatePolicy.STAGING_LOCK) {
                if (cancellationRequested || stopped) throw IOException("Pobieranie przerwano.")
                if (destination.exists() && !destination.delete()) {
                    throw IOException("Nie można zastąpić poprzedniego APK.")
                }
                // `renameTo` returns false on failure rather than throwing, so the result is
                // checked.
                if (!temporary.renameTo(destination)) throw IOException("Nie udało się zapisać aktualizacji.")
            }
        } finally {
            // Removes the partial file after any failure; after a successful rename it no longer
            // exists.
            if (temporary.exists()) temporary.delete()
        }
    }

    /**
     * While busy, this stage is only interim: the worker sees the flag and its posted result sets
     * the final `cancelled` stage. During a scan, the epoch bump discards pending resolves and
     * probes.
     */
    fun cancel() {
        cancellationRequested = true
        // Disconnecting unblocks a worker thread waiting in a network read.
        connection?.disconnect()
        if (busy) {
            setStage("cancelled", "Anulowanie pobierania…")
        } else if (stage == "scanning") {
            stopDiscovery()
            operationEpoch++
            setStage("cancelled")
        }
    }

    /**
     * `stopped` is set first, so callbacks already posted to the handler return without touching
     * state or calling `onChanged`.
     */
    override fun close() {
        stopped = true
        cancellationRequested = true
        operationEpoch++
        stopDiscovery()
        connection?.disconnect()
        handler.removeCallbacks(periodicOnlineCheck)
        // Interrupts the running task and drops queued ones; a staging copy sees the interrupt or
        // the flags and deletes its temporary file.
        executor.shutdownNow()
    }
}
