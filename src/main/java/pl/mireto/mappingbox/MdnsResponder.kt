/*
 * Publishes an alias host on the local network while an IPv4 address is known, using two
 * mechanisms: an NsdManager `_http._tcp` registration and a worker thread that answers A and ANY
 * queries on the mDNS multicast group. update is the entry point: it sanitizes the alias, tears
 * down the earlier setup under the lock and starts a fresh one unless alias, address and port are
 * unchanged. The lock guards all shared state, and running is volatile so the worker loop sees a
 * stop.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.MulticastSocket

/**
 * Publikuje host `<alias>.local` -> IPv4 dashboardu.
 *
 * Równolegle działają dwa mechanizmy:
 * 1. NsdManager - rejestracja usługi `_http._tcp` pod nazwą aliasu.
 * 2. Raw-UDP - uproszczony responder A-record na grupie multicast mDNS.
 */
class MdnsResponder(private val context: Context) {

    private val lock = Any()
    @Volatile private var running = false
    private var socket: MulticastSocket? = null
    private var workerThread: Thread? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var nsdListener: NsdManager.RegistrationListener? = null
    private var nsdManager: NsdManager? = null

    @Volatile var statusText: String = "Wyłączony"
        private set

    @Volatile var resolvedHost: String = ""
        private set

    /**
     * Only the known Polish prefixes are translated; any other status, such as the waiting or
     * starting text, is returned unchanged in English.
     */
    fun statusText(lang: String = "pl"): String {
        if (I18n.normalize(lang) != "en") return statusText
        return when {
            statusText == "Wyłączony" -> "Disabled"
            statusText.startsWith("Aktywny: ") -> statusText.replace("Aktywny: ", "Active: ")
            statusText.startsWith("mDNS ograniczony") ->
                statusText.replace("mDNS ograniczony", "mDNS limited").replace("użyj IP", "use IP")
            else -> statusText
        }
    }

    /**
     * The last started alias, address and port, compared by update to skip a restart; stopLocked
     * clears the alias and IP but leaves the port.
     */
    private var activeAlias: String = ""
    private var activeIp: String = ""
    private var activePort: Int = 8080

    fun update(aliasRaw: String, address: Inet4Address?, port: Int) {
        val alias = BetaFeatures.sanitizeMdnsHost(aliasRaw)
        val ipAddress = address?.hostAddress.orEmpty()
        // Zero or negative ports fall back to 8080, so a port of -1 is advertised as 8080.
        val normalizedPort = port.takeIf { it > 0 } ?: 8080
        synchronized(lock) {
            if (alias.isEmpty()) {
                resolvedHost = ""
                stopLocked("Wyłączony")
                return
            }
            // A known alias without an address keeps resolvedHost set, so the name stays visible
            // while the responder waits for a network.
            if (address == null) {
                resolvedHost = alias
                stopLocked("Oczekuje na połączenie Wi-Fi/Ethernet dla $alias.local")
                return
            }
            // Brak realnej zmiany - nie ruszamy pracującego gniazda ani workera.
            if (running && alias == activeAlias && ipAddress == activeIp && normalizedPort == activePort) {
                return
            }
            // The old socket, worker, NSD registration and multicast lock are released before new
            // ones are made, so at most one worker can pass its check under the lock.
            stopLocked("Uruchamianie $alias.local…")
            resolvedHost = alias
            activeAlias = alias
            activeIp = ipAddress
            activePort = normalizedPort
            // running is set before the worker starts, so the worker's check after opening the
            // socket sees this start as the current one.
            running = true
            startLocked(alias, address, normalizedPort)
        }
    }

    fun stop() {
        synchronized(lock) {
            resolvedHost = ""
            stopLocked("Wyłączony")
        }
    }

    private fun startLocked(aliasHost: String, address: Inet4Address, port: Int) {
        val appContext = context.applicationContext
        try {
            val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // Without a held multicast lock, Wi-Fi may drop multicast packets. It is not
            // reference-counted, so the single release in stopLocked is enough, and any failure
            // just leaves the lock null.
            multicastLock = wifi?.createMulticastLock("MappingBoxMdns")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (_: Throwable) {
            multicastLock = null
        }

        registerNsdLocked(aliasHost, port)

        // These four address bytes are copied once and used as the A-record payload for every
        // reply.
        val responseIp = address.address.copyOf()
        val ipString = address.hostAddress.orEmpty()
        workerThread = Thread(
            {
                var ownSocket: MulticastSocket? = null
                try {
                    val group = InetAddress.getByName(MDNS_GROUP)
                    ownSocket = MulticastSocket(MDNS_PORT)
                    ownSocket.reuseAddress = true
                    ownSocket.timeToLive = 255
                    ownSocket.joinGroup(group)
                    // A stop, or a newer start with its own worker, may have happened while the
                    // socket was opening. In that case this worker quits, and finally closes the
                    // socket, which was never published.
                    synchronized(lock) {
                        if (!running || workerThread !== Thread.currentThread()) return@Thread
                        socket = ownSocket
                        resolvedHost = aliasHost
                        statusText = formatActiveStatus(aliasHost, port, ipString)
                    }
                    // With no timeout, receive blocks until a packet arrives or stopLocked closes
                    // the socket, which makes receive throw and ends the loop.
                    ownSocket.soTimeout = 0
                    val buf = ByteArray(1500)
                    val pkt = DatagramPacket(buf, buf.size)
                    while (running) {
                        // The length is reset before each receive, because receive shrinks it to
                        // the size of the previous packet.
                        pkt.length = buf.size
                        ownSocket.receive(pkt)
                        val question = MdnsPacketCodec.parseFirstQuestion(pkt.data, pkt.length) ?: continue
                        if (question.qtype != MdnsPacketCodec.TYPE_A && question.qtype != MdnsPacketCodec.TYPE_ANY) continue
                        if (!MdnsPacketCodec.matchesLocalHost(question.qname, aliasHost)) continue

                        // Unicast-response questions echo the query's transaction ID, while
                        // multicast replies use 0.
                        val tid = if (question.unicastResponse) question.transactionId else 0
                        val resp = MdnsPacketCodec.buildAResponse(tid, aliasHost, responseIp) ?: continue

                        // Replies go back to the sender only for unicast questions with a valid
                        // sender port; otherwise they go to the group. A unicast question with a
                        // port but no address goes to the group on the sender's port.
                        val dest = if (question.unicastResponse && pkt.address != null && pkt.port > 0) pkt.address else group
                        val destPort = if (question.unicastResponse && pkt.port > 0) pkt.port else MDNS_PORT
                        // A failed send is ignored, so one bad reply does not end the loop.
                        runCatching {
                            ownSocket.send(DatagramPacket(resp, resp.size, dest, destPort))
                        }
                    }
                } catch (t: Throwable) {
                    // After a stop, closing the socket throws here on purpose, so the status is
                    // overwritten only while this worker is still the running one.
                    if (synchronized(lock) { running && workerThread === Thread.currentThread() }) statusText = "mDNS ograniczony (${t.javaClass.simpleName}) — użyj IP $ipString"
                } finally {
                    runCatching { ownSocket?.close() }
                }
            },
            "mdns-responder"
        )
        workerThread?.start()
    }

    private fun formatActiveStatus(aliasHost: String, port: Int, ipString: String): String {
        return "Aktywny: http://$aliasHost.local:$port ($ipString)"
    }

    /**
     * A missing NsdManager, or any failure, leaves nsdListener null, so unregisterNsdLocked then
     * skips unregistering.
     */
    private fun registerNsdLocked(host: String, port: Int) {
        try {
            val mgr = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
                ?: return
            val info = NsdServiceInfo().apply {
                serviceName = host
                serviceType = "_http._tcp."
                setPort(port)
            }
            // The callbacks are empty, so the registration outcome never changes statusText.
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}
                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
            }
            nsdManager = mgr
            nsdListener = listener
            mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Throwable) {
            nsdListener = null
        }
    }

    /**
     * The fields are cleared before the call so a repeated stop does nothing, and unregister
     * errors are swallowed.
     */
    private fun unregisterNsdLocked() {
        val listener = nsdListener
        val manager = nsdManager
        nsdListener = null
        nsdManager = null
        if (listener != null && manager != null) {
            runCatching { manager.unregisterService(listener) }
        }
    }

    /**
     * Callers hold lock. Closing the socket wakes a blocked receive, and the worker then sees
     * running false and leaves statusText alone. When nothing is running, this only resets fields
     * and sets the status.
     */
    private fun stopLocked(nextStatus: String) {
        running = false
        activeAlias = ""
        activeIp = ""
        runCatching { socket?.close() }
        socket = null
        workerThread?.interrupt()
        workerThread = null
        unregisterNsdLocked()
        runCatching { multicastLock?.takeIf { it.isHeld }?.release() }
        multicastLock = null
        statusText = nextStatus
    }

    companion object {
        private const val MDNS_GROUP = "224.0.0.251"
        private const val MDNS_PORT = 5353
    }
}
