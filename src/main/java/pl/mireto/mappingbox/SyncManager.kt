/*
 * Keeps looped video playback aligned across devices over UDP. A master broadcasts its position,
 * loop sequence and scheduled starts. Slaves discover masters, estimate the clock offset through
 * PING/PONG and steer the local player by pausing, playing, seeking or nudging speed. A 500 ms
 * scheduled tick and the public calls send packets, the public calls through a single send thread,
 * while a receiver thread started with the lazily opened socket passes each datagram to
 * handleIncoming, which dispatches on the message type. configure resets all per-role state, and
 * close stops the socket and both executors for good.
 */
package pl.mireto.mappingbox

import android.media.MediaPlayer
import android.os.Build
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Seeks this player, to the closest frame where the platform supports it. */
fun MediaPlayer.seekMediaPlayerCompat(positionMs: Long) {
    // Clamps to the Int range because the legacy seekTo overload takes an Int; for example -5
    // becomes 0 and anything above Int.MAX_VALUE saturates.
    val pos = positionMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    // From API 26 the Long overload with SEEK_CLOSEST is used; older platforms get the deprecated
    // Int overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        seekTo(pos.toLong(), MediaPlayer.SEEK_CLOSEST)
    } else {
        @Suppress("DEPRECATION")
        seekTo(pos)
    }
}

/**
 * Minimal wireless synchronization between several Android players.
 *
 * One player is the MASTER (source of truth for loop time). All other players are
 * SLAVES: they discover the Master, measure their clock offset vs the Master over
 * UDP (ping/pong) and lock their playhead to the Master's loop position.
 *
 * Model: a background tick broadcasts the master loop position; slaves compute
 * their desired position (master position + elapsed local-vs-master time) and
 * correct drift with a small speed change or a seek when it exceeds a threshold.
 */
class SyncManager(
    private val nodeId: String,
    private val nodeName: String,
    private val player: SyncPlayerControl,
    private val onStateChanged: () -> Unit,
    private val port: Int = DEFAULT_PORT,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Override for broadcast targets. Defaults to per-NIC broadcasts. */
    private val broadcastProvider: () -> List<InetAddress> = { defaultBroadcastAddresses() },
    /** Local IPv4 for status UI (default uses real NICs). */
    private val localIpProvider: () -> List<String> = { defaultLocalIps() }
) : Closeable {

    // All timings are in milliseconds of the injected clock. The drift limits are ordered
    // SMOOTH_MIN_DRIFT_MS < DRIFT_THRESHOLD_MS < HARD_DRIFT_MS, and applyMasterSync relies on that
    // order to choose between dead zone, speed nudge and seek.
    companion object {
        const val DEFAULT_PORT = 45454
        private const val VERSION = "1"
        private const val MAGIC = "MB_SYNC"
        /**
         * A slave or master counts as gone once this much time passes since its last packet;
         * pruning, reachability and unicast fan-out all use it.
         */
        const val PEER_TIMEOUT_MS = 12_000L
        const val DRIFT_THRESHOLD_MS = 350L
        /** Drift at or beyond this uses a hard seek instead of adaptive speed. */
        const val HARD_DRIFT_MS = 850L
        /**
         * Half-width of the dead zone: drift within ±120 ms only resets speed to 1x.
         */
        const val SMOOTH_MIN_DRIFT_MS = 120L
        /**
         * Gap between a scheduled restart and its start instant, leaving time for START packets;
         * slaves reject starts less than 150 ms ahead.
         */
        const val SCHEDULE_LEAD_MS = 2_000L
        /**
         * Minimum gap between correcting seeks; the loop-change restart sets lastSeekAtMs without
         * checking it.
         */
        const val SEEK_COOLDOWN_MS = 4_000L

        /**
         * Collects IPv4 addresses of interfaces that are up, non-loopback and non-virtual, ranked
         * for display: 192.168. first, then 10., then 172., then anything else, with 169.254.
         * last. If enumeration throws, whatever was collected so far is returned.
         */
        fun defaultLocalIps(): List<String> {
            val ips = ArrayList<String>()
            try {
                val ifaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
                for (iface in ifaces) {
                    if (!iface.isUp || iface.isLoopback || iface.isVirtual) continue
                    for (ia in iface.interfaceAddresses) {
                        val addr = ia.address as? Inet4Address ?: continue
                        if (addr.isLoopbackAddress) continue
                        addr.hostAddress?.let { ips.add(it) }
                    }
                }
            } catch (_: Exception) {
            }
            return ips.distinct().sortedBy { ip ->
                when {
                    ip.startsWith("192.168.") -> 0
                    ip.startsWith("10.") -> 1
                    ip.startsWith("172.") -> 2
                    ip.startsWith("169.254.") -> 4
                    else -> 3
                }
            }
        }

        /**
         * Hotspot / same-Wi-Fi: each interface's directed broadcast,
         * plus 255.255.255.255 as fallback.
         */
        fun defaultBroadcastAddresses(): List<InetAddress> {
            // The LinkedHashSet drops broadcast addresses shared by several interfaces while
            // keeping discovery order, so the limited broadcast is appended last.
            val results = LinkedHashSet<InetAddress>()
            try {
                // A null enumeration returns an empty list at once, without the limited broadcast;
                // a thrown exception instead falls through to the code that adds it.
                val ifaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
                for (iface in ifaces) {
                    if (!iface.isUp || iface.isLoopback || iface.isVirtual) continue
                    for (ia in iface.interfaceAddresses) {
                        // Only IPv4 entries with a broadcast address pass the safe cast.
                        val bcast = ia.broadcast as? Inet4Address ?: continue
                        results.add(bcast)
                    }
                }
            } catch (_: Exception) {
            }
            try {
                results.add(InetAddress.getByName("255.255.255.255"))
            } catch (_: Exception) {
            }
            return results.toList()
        }

        /**
         * Replaces the '|' separator and line breaks so an id or name cannot add fields to a
         * payload, then trims; for example "A|B\n" becomes "A B".
         */
        private fun sanitizeField(value: String): String =
            value.replace('|', ' ').replace('\n', ' ').replace('\r', ' ').trim()
    }

    // Daemon threads keep these executors from holding the process open; safe wraps each tick.
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "mapping-sync-tick").apply { isDaemon = true }
    }
    // Outbound work triggered by public calls runs here one task at a time, so callers never wait
    // on socket I/O.
    private val sendExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mapping-sync-send").apply { isDaemon = true }
    }

    // Assigned only under synchronized(this) in ensureSocket and closeSocket.
    private var socket: DatagramSocket? = null
    private var receiverThread: Thread? = null

    // Set only by close and never cleared; checked before ticking, opening sockets and sending.
    @Volatile
    private var closed = false

    @Volatile
    /** When true, keep the UDP socket open and look for Masters even without a role. */
    var discoveryEnabled: Boolean = false
        private set

    @Volatile
    var role: SyncRole = SyncRole.NONE
        private set

    @Volatile
    var transport: SyncTransport = SyncTransport.WIFI
        private set

    /** IP of the Master this Slave locks onto (null = accept any Master). */
    @Volatile
    var targetMasterIp: String? = null
        private set

    /** Stable id of the locked Master node (survives IP changes). */
    @Volatile
    var targetMasterId: String? = null
        private set

    // -1 means no PONG since the last configure; statusText shows "—" for it and PING payloads
    // send 0 instead.
    @Volatile
    var lastRttMs: Long = -1L
        private set

    // Master clock minus local clock, taken from PONGs; stays 0 until hasOffsetSample becomes
    // true.
    @Volatile
    var clockOffsetMs: Long = 0L
        private set

    // Local time of the last SYNC or PONG from the target master; 0 means none, which
    // isMasterReachable treats as unreachable.
    @Volatile
    var lastMasterSeenAt: Long = 0L
        private set

    // ── Tuning (offset trim + adaptive speed) ─────────────────────────────
    @Volatile
    private var offsetAdjustmentMs: Int = 0

    // User switch for speed nudging; it only takes effect while adaptiveSupported is also true.
    @Volatile
    private var adaptiveEnabled: Boolean = false

    // Expected minus actual slave position, positive when this player lags; null after configure
    // or while the master is unreachable.
    @Volatile
    private var signedDriftMs: Long? = null

    // Consecutive drift readings at or above DRIFT_THRESHOLD_MS; a seek under HARD_DRIFT_MS needs
    // two in a row.
    private var driftCandidateCount = 0
    // Local time of the last seek, play or accepted start issued here; it drives the seek cooldown
    // and the 1.5 s resume guard.
    private var lastSeekAtMs = 0L
    // Last play state this class commanded; null after configure, so the first paused SYNC always
    // sends a pause.
    private var lastSlavePlaying: Boolean? = null
    // Speed last sent to the player; setSpeedIfNeeded compares against it to skip repeated calls.
    @Volatile
    private var desiredSpeed = 1f
    // Cleared by reportAdaptiveUnsupported; only configure sets it back.
    @Volatile
    private var adaptiveSupported = true
    /** After a scheduled start, ignore master sync until shortly after the start time. */
    @Volatile
    private var pendingSlaveStartAt = 0L

    // Master loop counter, raised by scheduled restarts, notified restarts and detected position
    // wraps; slaves compare it to spot a new loop.
    private var masterLoopSeq = 1L
    // Loop sequence of the last applied SYNC; -1 means none yet, so the first SYNC never counts as
    // a loop change.
    private var slaveLoopSeq = -1L
    // Loop in which local playback ended; while it equals the master's loop, the slave is not
    // restarted or corrected.
    private var slaveCompletedLoopSeq = -1L
    // Highest accepted START sequence, so resends of the same restart are applied once.
    private var seenStartSeq = -1L
    // While this lies in the future, each master tick resends START; the first tick at or after it
    // clears it.
    @Volatile
    private var pendingMasterStartAt = 0L
    // Loop sequence carried by those resent START packets.
    @Volatile
    private var pendingMasterStartSeq = 0L

    // ── Telemetry (diagnostics) ───────────────────────────────────────────
    /** Timestamps of seeks in the last 60s. */
    private val seekTimestamps: ArrayDeque<Long> = ArrayDeque()

    /** Best (lowest) RTT seen from the current Master, for offset weighting. */
    private var bestRttForOffset = Long.MAX_VALUE
    // Set by the first PONG; it gates START handling and the use of clockOffsetMs in
    // applyMasterSync.
    @Volatile
    private var hasOffsetSample = false

    // Master side: known slaves, keyed by their stable node id.
    private val slaves = ConcurrentHashMap<String, SlavePeer>()

    // Recently seen Masters, keyed by their node id.
    private val discoveredMasters = ConcurrentHashMap<String, MasterEntry>()

    // With port 0 this is the port the OS assigned once the socket is open; otherwise it is the
    // configured port.
    val boundPort: Int get() = socket?.localPort ?: port

    // The master's record of a slave, rebuilt on every DISCOVER or PING; a DISCOVER keeps the
    // previous RTT.
    private data class SlavePeer(
        val id: String,
        val name: String,
        val address: InetAddress,
        val port: Int,
        val rttMs: Long,
        val lastSeenAt: Long
    )

    // Keeps the sender's source port so pings reach a master bound to a port other than the
    // default.
    private data class MasterEntry(
        val master: DiscoveredMaster,
        val port: Int
    )

    // safe swallows every exception, because scheduleWithFixedDelay cancels all further runs after
    // a task throws.
    init {
        // Periodic tick every 500 ms drives broadcasts, pings and discovery.
        scheduler.scheduleWithFixedDelay({ if (!closed) safe { tick() } }, 500L, 500L, TimeUnit.MILLISECONDS)
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    private fun ensureSocket(): DatagramSocket? {
        // Fast path without locking for an already open socket; the same checks repeat under the
        // lock so two threads never both create one.
        if (closed) return null
        if (role == SyncRole.NONE && !discoveryEnabled) return null
        if (socket != null && !socket!!.isClosed) return socket
        synchronized(this) {
            if (closed) return null
            if (role == SyncRole.NONE && !discoveryEnabled) return null
            if (socket != null && !socket!!.isClosed) return socket
            return try {
                // A fixed port is bound by hand on an unbound socket because SO_REUSEADDR only
                // takes effect when set before bind.
                val s = if (port == 0) {
                    DatagramSocket().apply {
                        broadcast = true
                        // The 1 s timeout wakes receiveLoop regularly; the timeout is an
                        // IOException and just restarts the loop, which rechecks closed.
                        soTimeout = 1000
                    }
                } else {
                    DatagramSocket(null).apply {
                        reuseAddress = true
                        bind(InetSocketAddress(this@SyncManager.port))
                        broadcast = true
                        soTimeout = 1000
                    }
                }
                socket = s
                // Each receiver reads only the socket it was created for, so after a socket closes
                // its old receiver exits.
                receiverThread = Thread({ receiveLoop(s) }, "mapping-sync-rx").apply {
                    isDaemon = true
                    start()
                }
                s
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    // Closing makes a blocked receive throw, and receiveLoop then stops because isClosed is true.
    private fun closeSocket() {
        synchronized(this) {
            try {
                socket?.close()
            } catch (_: Exception) {
            }
            socket = null
            receiverThread = null
        }
    }

    // Switches role and clears all clock, loop, drift and start state, so nothing from an earlier
    // master or role carries over. A blank master ip or id counts as null, and both are kept only
    // for SLAVE. NONE drops known slaves and closes the socket unless discovery needs it; the
    // other roles trigger refreshNow.
    fun configure(
        newRole: SyncRole,
        newTransport: SyncTransport,
        masterIp: String? = null,
        masterId: String? = null
    ) {
        val trimmedIp = masterIp?.trim().takeUnless { it.isNullOrEmpty() }
        val trimmedId = masterId?.trim().takeUnless { it.isNullOrEmpty() }
        // Restore 1x playback speed before switching roles.
        setSpeedIfNeeded(1f)
        this.role = newRole
        this.transport = newTransport
        this.targetMasterIp = if (newRole == SyncRole.SLAVE) trimmedIp else null
        this.targetMasterId = if (newRole == SyncRole.SLAVE) trimmedId else null
        hasOffsetSample = false
        bestRttForOffset = Long.MAX_VALUE
        clockOffsetMs = 0L
        lastRttMs = -1L
        lastMasterSeenAt = 0L
        slaveLoopSeq = -1L
        slaveCompletedLoopSeq = -1L
        lastSlavePlaying = null
        lastObservedMasterPosMs = 0L
        lastSeekAtMs = 0L
        pendingMasterStartAt = 0L
        pendingSlaveStartAt = 0L
        seenStartSeq = -1L
        signedDriftMs = null
        driftCandidateCount = 0
        desiredSpeed = 1f
        adaptiveSupported = true
        if (newRole == SyncRole.NONE) {
            slaves.clear()
            if (!discoveryEnabled) closeSocket()
        } else {
            refreshNow()
        }
        onStateChanged()
    }

    /** Configure drift-assist tuning. */
    fun setTuning(manualOffsetMs: Int, enableAdaptiveSpeed: Boolean) {
        // The trim is limited to ±500 ms; it is added to the expected position and subtracted from
        // a START's local time.
        offsetAdjustmentMs = manualOffsetMs.coerceIn(-500, 500)
        adaptiveEnabled = enableAdaptiveSpeed
        // Returns the player to 1x at once instead of waiting for the next SYNC.
        if (!enableAdaptiveSpeed) {
            setSpeedIfNeeded(1f)
        }
    }

    fun tuningOffsetMs(): Int = offsetAdjustmentMs

    fun isAdaptiveEnabled(): Boolean = adaptiveEnabled

    /** Mark the active video as not supporting variable speed (disables assist). */
    fun reportAdaptiveUnsupported() {
        // desiredSpeed is reset without calling player.syncSpeed, so a later setSpeedIfNeeded(1f)
        // is skipped.
        adaptiveSupported = false
        desiredSpeed = 1f
    }

    fun diagnostics(): SyncDiagnostics {
        val now = clock()
        // Entries older than 60 s are dropped here as well, so the count falls even when no new
        // seek is recorded; recordSeek uses the same lock.
        val count = synchronized(seekTimestamps) {
            while (seekTimestamps.isNotEmpty() && now - seekTimestamps.peekFirst()!! > 60_000L) {
                seekTimestamps.removeFirst()
            }
            seekTimestamps.size
        }
        return SyncDiagnostics(
            role = role,
            rttMs = lastRttMs,
            signedDriftMs = signedDriftMs,
            correctionsLastMinute = count,
            playbackSpeed = desiredSpeed,
            manualOffsetMs = offsetAdjustmentMs,
            adaptiveSpeedEnabled = adaptiveEnabled && adaptiveSupported,
            clockSynchronized = hasOffsetSample
        )
    }

    // Appends now, then drops entries from the head while they are more than 60 s older than now.
    private fun recordSeek(now: Long) {
        synchronized(seekTimestamps) {
            seekTimestamps.addLast(now)
            while (seekTimestamps.isNotEmpty() && now - seekTimestamps.peekFirst()!! > 60_000L) {
                seekTimestamps.removeFirst()
            }
        }
    }

    // Exact float equality is enough because only the literals 1f, 1.02f and 0.98f are ever
    // passed.
    private fun setSpeedIfNeeded(speed: Float) {
        if (desiredSpeed == speed) return
        desiredSpeed = speed
        player.syncSpeed(speed)
    }

    /**
     * Master: restart all synced players at the same future wall-clock instant.
     */
    fun scheduleSynchronizedRestart(): Boolean {
        // Only a ready master can schedule; false tells the caller nothing was sent.
        if (closed || role != SyncRole.MASTER) return false
        if (!player.snapshot().ready) return false
        // For example clock 10_000 gives startAt 12_000, so slaves have up to 2 s to receive START
        // and convert it to their own clock.
        val startAt = clock() + SCHEDULE_LEAD_MS
        // The new sequence both dedupes START on slaves and makes their next SYNC count as a loop
        // change.
        masterLoopSeq += 1
        // Reset loop wrap detection.
        lastObservedMasterPosMs = 0L
        // tick resends START every 500 ms until startAt passes, which covers lost datagrams.
        pendingMasterStartAt = startAt
        pendingMasterStartSeq = masterLoopSeq
        // The master schedules itself through the same call the slaves use, from position 0.
        player.syncStartAt(startAt, 0L)
        sendExecutor.execute {
            sendStartPacket(startAt, pendingMasterStartSeq)
            // The SYNC that follows gives slaves the new loop sequence right away.
            broadcastSync(loopRestarted = false)
        }
        return true
    }

    private fun sendStartPacket(at: Long, seq: Long) {
        val s = ensureSocket() ?: return
        val payload = listOf(
            MAGIC,
            VERSION,
            "START",
            sanitizeField(nodeId),
            at.toString(),
            seq.toString()
        ).joinToString("|").toByteArray(Charsets.UTF_8)
        // Sends to each broadcast address on the shared port, then unicasts to each live slave's
        // last source endpoint; keys of the form host:port keep an endpoint from getting the
        // packet twice.
        val targets = linkedSetOf<String>()
        for (broadcastAddress in broadcastProvider()) {
            val key = "${broadcastAddress.hostAddress}:$port"
            if (targets.add(key)) sendPacket(s, payload, broadcastAddress, port)
        }
        val now = clock()
        for (peer in slaves.values) {
            if (now - peer.lastSeenAt > PEER_TIMEOUT_MS) continue
            val key = "${peer.address.hostAddress}:${peer.port}"
            if (targets.add(key)) sendPacket(s, payload, peer.address, peer.port)
        }
    }

    /** Enable/disable looking for Masters while no role is set. */
    fun setDiscoveryEnabled(enabled: Boolean) {
        // Disabling closes the socket only when no role needs it; enabling opens it and sends
        // DISCOVER on the send thread.
        discoveryEnabled = enabled
        if (!enabled) {
            if (role == SyncRole.NONE) closeSocket()
        } else {
            if (closed) return
            sendExecutor.execute {
                // Checked again on the send thread because discovery or closed may change while
                // the task waits in the queue.
                if (closed || !discoveryEnabled) return@execute
                ensureSocket()
                sendDiscover()
            }
        }
    }

    /** Immediate discover/ping. */
    fun refreshNow() {
        if (closed) return
        if (role == SyncRole.NONE && !discoveryEnabled) return
        // The guards run again inside the task because the role may change before it runs.
        sendExecutor.execute {
            if (closed || (role == SyncRole.NONE && !discoveryEnabled)) return@execute
            ensureSocket()
            // A master announces itself. A slave both rediscovers and pings its target, which
            // refreshes RTT and offset. NONE only discovers when discovery is on.
            when (role) {
                SyncRole.MASTER -> broadcastSync(loopRestarted = false)
                SyncRole.SLAVE -> {
                    sendDiscover()
                    sendPingToTarget()
                }
                SyncRole.NONE -> {
                    if (discoveryEnabled) sendDiscover()
                }
            }
        }
    }

    /**
     * Master-only hook: player state changed, so push fresh state immediately.
     */
    fun notifyMasterStateChanged(loopRestarted: Boolean = false) {
        if (closed || role != SyncRole.MASTER) return
        // Resetting wrap detection stops tick from counting this same restart a second time.
        if (loopRestarted) {
            masterLoopSeq += 1
            lastObservedMasterPosMs = 0L
        }
        sendExecutor.execute {
            broadcastSync(loopRestarted)
        }
    }

    /** Slave-only: the video reached its end on this device. */
    fun onSlavePlaybackCompleted() {
        if (role != SyncRole.SLAVE) return
        // applyMasterSync leaves playback alone until the master's loop sequence moves past this
        // value.
        slaveCompletedLoopSeq = slaveLoopSeq
    }

    fun localIps(): List<String> = localIpProvider()

    // Removes matching entries through the iterator, which ConcurrentHashMap allows alongside
    // concurrent updates; returns true if anything was removed.
    private fun <K, V> ConcurrentHashMap<K, V>.pruneExpired(
        isExpired: (V) -> Boolean
    ): Boolean {
        var removed = false
        val it = entries.iterator()
        while (it.hasNext()) {
            if (isExpired(it.next().value)) {
                it.remove()
                removed = true
            }
        }
        return removed
    }

    fun connectedSlaves(): List<ConnectedSlave> {
        val now = clock()
        // Stale slaves are pruned as a side effect; the RTT shown is the one each slave reported
        // in its last PING.
        slaves.pruneExpired { now - it.lastSeenAt > PEER_TIMEOUT_MS }
        return slaves.values.map {
            ConnectedSlave(it.id, it.name, it.address.hostAddress ?: "", it.rttMs, it.lastSeenAt)
        }.sortedBy { it.name }
    }

    fun discoveredMasters(): List<DiscoveredMaster> {
        val now = clock()
        // Pruning here drops masters not heard from within PEER_TIMEOUT_MS.
        discoveredMasters.pruneExpired { now - it.master.lastSeenAt > PEER_TIMEOUT_MS }
        return discoveredMasters.values.map { it.master }.sortedBy { it.name }
    }

    // Only a SLAVE that received a SYNC or PONG from its master within PEER_TIMEOUT_MS counts as
    // reachable.
    fun isMasterReachable(): Boolean =
        role == SyncRole.SLAVE && lastMasterSeenAt > 0L && clock() - lastMasterSeenAt <= PEER_TIMEOUT_MS

    fun statusText(lang: String = "pl"): String {
        // Any language that does not normalise to "en" gets the Polish strings.
        val en = I18n.normalize(lang) == "en"
        val transportLabel = when (transport) {
            SyncTransport.WIFI -> "Wi-Fi"
            SyncTransport.HOTSPOT -> "Hotspot"
            SyncTransport.ETHERNET -> "Ethernet"
        }
        return when (role) {
            SyncRole.NONE -> if (en) {
                "Mode: Standalone (no sync)\nRun wizard to connect 2+ players."
            } else {
                "Tryb: Niezależny (brak synchronizacji)\nUruchom kreator, aby połączyć 2+ odtwarzacze."
            }
            SyncRole.MASTER -> {
                // The first local IP is shown, which the ranking in defaultLocalIps makes a
                // private LAN address when one exists.
                val ip = localIps().firstOrNull() ?: (if (en) "no IP" else "brak IP")
                val count = connectedSlaves().size
                if (en) {
                    "Mode: MASTER ($transportLabel) • IP: $ip\nConnected Slave players: $count"
                } else {
                    "Tryb: MASTER ($transportLabel) • IP: $ip\nPołączone odtwarzacze Slave: $count"
                }
            }
            SyncRole.SLAVE -> {
                val master = targetMasterIp ?: (if (en) "searching…" else "szukam…")
                val state = when {
                    isMasterReachable() -> {
                        val rtt = if (lastRttMs >= 0) "$lastRttMs ms" else "—"
                        if (en) "Connected (RTT $rtt)" else "Połączono (RTT $rtt)"
                    }
                    else -> if (en) "Waiting for Master…" else "Oczekiwanie na Mastera…"
                }
                if (en) {
                    "Mode: SLAVE ($transportLabel) • Master: $master\n$state"
                } else {
                    "Tryb: SLAVE ($transportLabel) • Master: $master\n$state"
                }
            }
        }
    }

    // ── Periodic engine ────────────────────────────────────────────────────

    private var tickCount = 0

    // Runs every 500 ms; tickCount yields slower periods: every 4th tick (2 s) for pruning, pings
    // and slave discovery, and every 3rd tick (1.5 s) for discovery without a role.
    private fun tick() {
        tickCount++
        val now = clock()
        when (role) {
            SyncRole.MASTER -> {
                val snap = player.snapshot()
                // Detect loop restart by position wrap.
                if (snap.ready && snap.playing && lastObservedMasterPosMs > 2_000L &&
                    snap.positionMs < 1_000L && snap.positionMs + 1_000L < lastObservedMasterPosMs
                ) {
                    // Wrap rule: the player is playing, the previous position is over 2 s, and the
                    // new position is under 1 s and at least 1 s earlier. For example 29_800
                    // followed by 300 counts; a seek from 1_500 to 200 does not.
                    masterLoopSeq += 1
                }
                // Updated only when ready, so a not-ready snapshot does not break the comparison.
                if (snap.ready) lastObservedMasterPosMs = snap.positionMs
                broadcastSync(loopRestarted = false)
                // The pending START is resent until its time arrives, then cleared.
                if (pendingMasterStartAt > now) sendStartPacket(pendingMasterStartAt, pendingMasterStartSeq) else pendingMasterStartAt = 0L
                // Because && short-circuits, pruning runs only on every 4th tick, and
                // onStateChanged fires only when something was removed.
                if (tickCount % 4 == 0 && slaves.pruneExpired { now - it.lastSeenAt > PEER_TIMEOUT_MS }) onStateChanged()
            }
            SyncRole.SLAVE -> {
                // Losing the master restores normal speed and clears drift state, so an old speed
                // nudge does not persist.
                if (!isMasterReachable()) {
                    setSpeedIfNeeded(1f)
                    signedDriftMs = null
                    driftCandidateCount = 0
                }
                if (tickCount % 4 == 0) {
                    // Pings need targetMasterIp, which SYNCs matching the target fill in.
                    sendPingToTarget()
                    if (!isMasterReachable()) sendDiscover()
                }
            }
            SyncRole.NONE -> {
                if (discoveryEnabled && tickCount % 3 == 0) sendDiscover()
            }
        }
    }

    // ── Wire format ────────────────────────────────────────────────────────

    private fun buildSyncPayload(): ByteArray {
        // Twelve fields follow the separator scheme, matching the parts.size check on receipt.
        // Playing is "1" only when the player is also ready, and negative positions or durations
        // are sent as 0.
        val snap = player.snapshot()
        val now = clock()
        return listOf(
            MAGIC, VERSION, "SYNC",
            sanitizeField(nodeId),
            sanitizeField(nodeName),
            transport.name,
            if (snap.ready && snap.playing) "1" else "0",
            if (snap.looping) "1" else "0",
            snap.positionMs.coerceAtLeast(0L).toString(),
            snap.durationMs.coerceAtLeast(0L).toString(),
            now.toString(),
            masterLoopSeq.toString()
        ).joinToString("|").toByteArray(Charsets.UTF_8)
    }

    private fun broadcastSync(loopRestarted: Boolean) {
        // Fans out the same way as sendStartPacket: a broadcast on the shared port plus a unicast
        // to each live slave.
        val s = ensureSocket() ?: return
        val payload = buildSyncPayload()
        val targets = linkedSetOf<String>()
        for (broadcastAddress in broadcastProvider()) {
            val key = "${broadcastAddress.hostAddress}:$port"
            if (targets.add(key)) sendPacket(s, payload, broadcastAddress, port)
        }
        val now = clock()
        for (peer in slaves.values) {
            if (now - peer.lastSeenAt > PEER_TIMEOUT_MS) continue
            val key = "${peer.address.hostAddress}:${peer.port}"
            if (targets.add(key)) sendPacket(s, payload, peer.address, peer.port)
        }
    }

    private fun sendDiscover() {
        // Besides broadcasting, it unicasts to a known target IP, which reaches a master where
        // broadcasts do not arrive; an unresolvable IP is ignored.
        val s = ensureSocket() ?: return
        val payload = listOf(
            MAGIC, VERSION, "DISCOVER",
            sanitizeField(nodeId),
            sanitizeField(nodeName)
        ).joinToString("|").toByteArray(Charsets.UTF_8)
        for (broadcastAddress in broadcastProvider()) {
            sendPacket(s, payload, broadcastAddress, port)
        }
        targetMasterIp?.let { ip ->
            try {
                sendPacket(s, payload, InetAddress.getByName(ip), port)
            } catch (_: Exception) {
            }
        }
    }

    // Carries the local send time, which the PONG echoes, and the last RTT so the master can
    // display it. The port comes from the entry recorded for targetMasterId, otherwise the shared
    // port.
    private fun sendPingToTarget() {
        val ip = targetMasterIp ?: return
        val s = ensureSocket() ?: return
        val now = clock()
        val lastRtt = lastRttMs.coerceAtLeast(0L)
        val payload = listOf(
            MAGIC, VERSION, "PING",
            sanitizeField(nodeId),
            sanitizeField(nodeName),
            now.toString(),
            lastRtt.toString()
        ).joinToString("|").toByteArray(Charsets.UTF_8)
        try {
            val entry = discoveredMasters[targetMasterId ?: ""]
            val destPort = entry?.port ?: port
            sendPacket(s, payload, InetAddress.getByName(ip), destPort)
        } catch (_: Exception) {
        }
    }

    // Send errors are dropped; the periodic tick sends the same kinds of packets again.
    private fun sendPacket(s: DatagramSocket, payload: ByteArray, address: InetAddress, destPort: Int) {
        try {
            s.send(DatagramPacket(payload, payload.size, address, destPort))
        } catch (_: Exception) {
        }
    }

    // A fresh DatagramPacket each pass restores the full buffer length, and the text is decoded
    // before the next receive reuses the buffer.
    private fun receiveLoop(s: DatagramSocket) {
        val buffer = ByteArray(2048)
        while (!closed && !s.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                s.receive(packet)
            } catch (_: IOException) {
                // Timeouts and errors after close land here; the loop condition decides whether to
                // stop.
                continue
            }
            val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
            handleIncoming(text, packet.address, packet.port)
        }
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    internal fun handleIncoming(text: String, senderAddress: InetAddress, senderPort: Int) {
        val parts = text.split('|')
        // Needs at least magic, version, type and sender id; anything else is dropped silently.
        if (parts.size < 4 || parts[0] != MAGIC || parts[1] != VERSION) return
        val type = parts[2]
        val senderId = parts[3]
        // Drops this node's own broadcasts when they are received.
        if (senderId == nodeId) return

        when (type) {
            "DISCOVER" -> {
                // A master registers or refreshes the slave and answers with a unicast SYNC to the
                // sender's endpoint; onStateChanged fires only for a new id.
                if (role != SyncRole.MASTER) return
                val s = socket ?: return
                val name = parts.getOrNull(4)?.takeIf { it.isNotBlank() } ?: "Slave"
                val now = clock()
                val existing = slaves[senderId]
                slaves[senderId] = SlavePeer(
                    id = senderId,
                    name = name,
                    address = senderAddress,
                    port = senderPort,
                    rttMs = existing?.rttMs ?: 0L,
                    lastSeenAt = now
                )
                sendPacket(s, buildSyncPayload(), senderAddress, senderPort)
                if (existing == null) onStateChanged()
            }
            "SYNC" -> {
                // Shorter SYNCs are dropped before parsing; unparsable numbers fall back to
                // defaults instead.
                if (parts.size < 12) return
                val masterName = parts[4].ifBlank { "Master" }
                val masterTransport = try {
                    SyncTransport.valueOf(parts[5])
                } catch (_: Exception) {
                    SyncTransport.WIFI
                }
                val playing = parts[6] == "1"
                val looping = parts[7] == "1"
                val positionMs = parts[8].toLongOrNull() ?: 0L
                val durationMs = parts[9].toLongOrNull() ?: 0L
                val masterTime = parts[10].toLongOrNull() ?: 0L
                // A garbled loop sequence becomes 1, the master's starting value.
                val loopSeq = parts[11].toLongOrNull() ?: 1L
                val now = clock()
                val masterIp = senderAddress.hostAddress.orEmpty()

                // Every role records the master, which keeps the discovery list fresh; a null
                // previous entry marks a first sighting.
                val prevMaster = discoveredMasters.put(
                    senderId,
                    MasterEntry(
                        master = DiscoveredMaster(senderId, masterName, masterIp, masterTransport, durationMs, now),
                        port = senderPort
                    )
                )
                if (discoveryEnabled && prevMaster == null) onStateChanged()

                if (role != SyncRole.SLAVE) return
                // Match by id when an id is locked, otherwise by IP when only an IP is set; with
                // neither set, any master is accepted.
                val targetMatch = (targetMasterId != null && senderId == targetMasterId) ||
                    (targetMasterId == null && targetMasterIp != null && masterIp == targetMasterIp) ||
                    targetMasterId == null && targetMasterIp == null

                if (!targetMatch) return

                // Follows the master to its new address, which keeps pings going to the right host
                // when the match was made by id.
                if (targetMasterIp != masterIp && masterIp.isNotEmpty()) {
                    targetMasterIp = masterIp
                }
                val wasReachable = lastMasterSeenAt > 0L && now - lastMasterSeenAt <= PEER_TIMEOUT_MS
                lastMasterSeenAt = now
                // When the master reappears, it pings at once for a fresh offset and notifies
                // listeners.
                if (!wasReachable) {
                    sendPingToTarget()
                    onStateChanged()
                }

                applyMasterSync(playing, looping, positionMs, masterTime, loopSeq, now)
            }
            "PING" -> {
                if (role != SyncRole.MASTER || parts.size < 6) return
                val s = socket ?: return
                val name = parts[4].ifBlank { "Slave" }
                val slaveTime = parts[5].toLongOrNull() ?: return
                // Stored only for display on the master; a missing field counts as 0.
                val slaveLastRtt = parts.getOrNull(6)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                val now = clock()
                val existing = slaves[senderId]
                slaves[senderId] = SlavePeer(
                    id = senderId,
                    name = name,
                    address = senderAddress,
                    port = senderPort,
                    rttMs = slaveLastRtt,
                    lastSeenAt = now
                )
                // The PONG echoes the slave's send time together with the master's time on
                // receipt.
                val pong = listOf(
                    MAGIC, VERSION, "PONG",
                    sanitizeField(nodeId),
                    slaveTime.toString(),
                    now.toString()
                ).joinToString("|").toByteArray(Charsets.UTF_8)
                sendPacket(s, pong, senderAddress, senderPort)
                if (existing == null) onStateChanged()
            }
            "START" -> {
                if (role != SyncRole.SLAVE || parts.size < 6) return
                val masterIp = senderAddress.hostAddress.orEmpty()
                // Unlike SYNC, START needs a locked id or a matching IP; with neither set it never
                // matches.
                val matchesTarget = (targetMasterId != null && senderId == targetMasterId) ||
                    (targetMasterId == null && targetMasterIp == masterIp)
                if (!matchesTarget) return
                val startWall = parts[4].toLongOrNull() ?: return
                val startSeq = parts[5].toLongOrNull() ?: return
                // START needs a clock offset to convert its time, and a sequence newer than any
                // already accepted.
                if (!hasOffsetSample || startSeq <= seenStartSeq) return
                // Converts master wall time to local time: startWall 50_000, offset 1_200 and trim
                // 30 give 48_770.
                val localStart = startWall - clockOffsetMs - offsetAdjustmentMs
                // Only starts 150 ms to 10 s ahead of now are accepted; a rejected packet leaves
                // seenStartSeq unchanged, so a later resend can still be accepted.
                if (localStart < clock() + 150L || localStart > clock() + 10_000L) return
                seenStartSeq = startSeq
                slaveLoopSeq = startSeq
                slaveCompletedLoopSeq = -1L
                // applyMasterSync ignores SYNCs until 600 ms after this start, so they do not
                // disturb it.
                pendingSlaveStartAt = localStart
                lastSeekAtMs = clock()
                setSpeedIfNeeded(1f)
                player.syncStartAt(localStart, 0L)
            }
            "PONG" -> {
                if (role != SyncRole.SLAVE || parts.size < 6) return
                val masterIp = senderAddress.hostAddress.orEmpty()
                val matchesTarget = (targetMasterId != null && senderId == targetMasterId) ||
                    (targetMasterId == null && (targetMasterIp == null || targetMasterIp == masterIp))
                if (!matchesTarget) return
                val t0 = parts[4].toLongOrNull() ?: return
                val masterTime = parts[5].toLongOrNull() ?: return
                val now = clock()
                // Clamped so a clock step cannot produce a negative RTT.
                val rtt = (now - t0).coerceAtLeast(0L)
                // Assumes equal delay both ways: t0 1_000 and now 1_080 give an RTT of 80;
                // masterTime 5_040 then gives offset 5_040 − 1_040 = 4_000.
                val offset = masterTime - (t0 + rtt / 2L)

                // Prefer the offset from the lowest-RTT sample; smooth otherwise.
                if (!hasOffsetSample || rtt <= bestRttForOffset) {
                    // A sample whose RTT is at most the best seen replaces the offset; worse
                    // samples blend in at 30%, so 4_000 followed by 4_100 gives 4_030.
                    bestRttForOffset = rtt
                    hasOffsetSample = true
                    clockOffsetMs = offset
                } else {
                    // Exponential moving average for stability on jittery networks.
                    clockOffsetMs = (clockOffsetMs * 7 + offset * 3) / 10
                }
                lastRttMs = rtt
                // A PONG also keeps the master reachable.
                lastMasterSeenAt = now
            }
        }
    }

    // Steps run in order, each able to return early: readiness and pending-start guards, expected
    // position, loop-change restart, paused master, completed loop, resume, dead zone, speed
    // nudge, and finally a seek.
    private fun applyMasterSync(
        masterPlaying: Boolean,
        masterLooping: Boolean,
        masterPositionMs: Long,
        masterTimeAtSend: Long,
        loopSeq: Long,
        now: Long
    ) {
        val snap = player.snapshot()
        if (!snap.ready) return
        // After a scheduled start, SYNCs are ignored until 600 ms past it, then the guard clears.
        if (pendingSlaveStartAt > 0L) {
            if (now < pendingSlaveStartAt + 600L) return
            pendingSlaveStartAt = 0L
        }
        // Where the master is *now*, translated into this device's clock domain.
        val masterNow = if (hasOffsetSample) clockOffsetMs + now else masterTimeAtSend
        // Ages the master position by its transit time, capped at 1.5 s. Offset 4_000 at now
        // 10_000 gives 14_000, so a send stamped 13_950 adds 50 ms; with no offset sample, nothing
        // is added.
        val elapsedSinceSend = (masterNow - masterTimeAtSend).coerceIn(0L, 1_500L)
        // The manual trim is added in both the playing and paused cases.
        val expected = (if (masterPlaying) {
            masterPositionMs + elapsedSinceSend
        } else {
            masterPositionMs
        }) + offsetAdjustmentMs
        // Capped at 50 ms before the end; duration 30_000 gives at most 29_950. Without a duration
        // only negatives are clamped.
        val clamped = if (snap.durationMs > 0L) {
            expected.coerceIn(0L, (snap.durationMs - 50L).coerceAtLeast(0L))
        } else {
            expected.coerceAtLeast(0L)
        }
        // Positive drift means this player is behind.
        signedDriftMs = clamped - snap.positionMs

        val prevLoop = slaveLoopSeq
        slaveLoopSeq = loopSeq
        // On a loop change with the master playing, the slave restarts at once without checking
        // the cooldown; with the master paused it falls through to the pause branch.
        if (prevLoop != -1L && loopSeq != prevLoop) {
            // Master moved on to a new loop.
            setSpeedIfNeeded(1f)
            driftCandidateCount = 0
            slaveCompletedLoopSeq = -1L
            if (masterPlaying) {
                lastSeekAtMs = now
                recordSeek(now)
                lastSlavePlaying = true
                player.syncPlay(clamped)
                return
            }
        }

        if (!masterPlaying) {
            setSpeedIfNeeded(1f)
            driftCandidateCount = 0
            // Also pauses when the last command was not a pause, which covers null after
            // configure, but otherwise does not repeat pauses.
            if (snap.playing || lastSlavePlaying != false) {
                lastSlavePlaying = false
                player.syncPause()
            }
            // While the master is paused, the slave seeks only when more than 350 ms off and past
            // the cooldown.
            if (kotlin.math.abs(snap.positionMs - clamped) > DRIFT_THRESHOLD_MS &&
                now - lastSeekAtMs >= SEEK_COOLDOWN_MS
            ) {
                lastSeekAtMs = now
                recordSeek(now)
                player.syncSeekTo(clamped)
            }
            return
        }

        // Playback already completed on this slave for this loop — leave it as is.
        if (slaveCompletedLoopSeq == loopSeq) return

        // The local player stopped while the master plays, so it restarts at the expected point.
        // Within 1.5 s of a play issued here it waits instead, giving the player time to report
        // playing.
        if (!snap.playing) {
            if (lastSlavePlaying == true && now - lastSeekAtMs < 1_500L) return
            setSpeedIfNeeded(1f)
            driftCandidateCount = 0
            lastSlavePlaying = true
            lastSeekAtMs = now
            recordSeek(now)
            player.syncPlay(clamped)
            return
        }

        val drift = clamped - snap.positionMs
        val absDrift = kotlin.math.abs(drift)

        // Dead zone: done.
        if (absDrift <= SMOOTH_MIN_DRIFT_MS) {
            driftCandidateCount = 0
            setSpeedIfNeeded(1f)
            return
        }

        // Smooth assist while drift is moderate.
        if (adaptiveEnabled && adaptiveSupported && absDrift < HARD_DRIFT_MS) {
            // Runs 2% faster when behind and 2% slower when ahead; a 500 ms lag closes by about 20
            // ms per second of playback.
            setSpeedIfNeeded(if (drift > 0) 1.02f else 0.98f)
            return
        }

        // Large drift: hard seek.
        setSpeedIfNeeded(1f)
        // Drift under 350 ms never seeks and resets the consecutive count.
        if (absDrift >= DRIFT_THRESHOLD_MS) {
            driftCandidateCount++
        } else {
            driftCandidateCount = 0
        }
        // With assist active, seeks start at 850 ms because smaller drift is handled by speed;
        // without assist they start at 350 ms.
        val needHard = absDrift >= (if (adaptiveEnabled && adaptiveSupported) HARD_DRIFT_MS else DRIFT_THRESHOLD_MS)
        // For example, with assist off, drifts of 400 then 420 give counts 1 then 2, and the
        // second reading seeks if the cooldown has passed.
        val confirmed = absDrift >= HARD_DRIFT_MS || driftCandidateCount >= 2
        if (needHard && confirmed && now - lastSeekAtMs >= SEEK_COOLDOWN_MS) {
            // Does not seek when the expected position is within 100 ms of the end, leaving the
            // wrap to the loop-change path.
            if (snap.durationMs > 0L && expected >= snap.durationMs - 100L) return
            lastSeekAtMs = now
            driftCandidateCount = 0
            recordSeek(now)
            player.syncSeekTo(clamped)
        }
    }

    // Last observed master loop position (for wrap detection on the master host).
    private var lastObservedMasterPosMs = 0L

    private inline fun safe(block: () -> Unit) {
        try {
            block()
        } catch (_: Exception) {
        }
    }

    override fun close() {
        // Interrupts queued and running tasks; closed makes later calls return early, and nothing
        // reopens the instance.
        closed = true
        closeSocket()
        scheduler.shutdownNow()
        sendExecutor.shutdownNow()
    }
}
