/*
 * Runs a small blocking HTTP/1.1 server on one IPv4 address that serves the web pages, takes MP4
 * and APK uploads, answers JSON endpoints for the menu, files, statistics, benchmarks and MCP, and
 * streams the installed APK to peers. An accept thread hands each connection to a three-thread
 * pool; handle reads the header block, checks the Host header and the per-address failure count,
 * then dispatches on method and path. Protected routes go through authorize, which accepts the
 * four-digit code or the current QR token, and one shared flag lets only one upload run at a time.
 * Every reply closes the connection, and close stops the listener, the pool and all open sockets.
 */
package pl.mireto.mappingbox

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.BindException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * All application state comes in through these callbacks; the class itself keeps only the socket,
 * the worker pool, the login failure records, the QR token and the upload flag.
 */
class LanVideoUpload(
    address: Inet4Address,
    private val directory: File,
    private val page: ByteArray,
    private val onSaved: (File, String) -> Unit,
    private val statistics: () -> String,
    private val listFiles: () -> String,
    private val deleteVideo: (String) -> Boolean,
    private val apkCacheDir: File = directory,
    private val onApkUploaded: () -> Unit = {},
    // Box only LAN self-update: the installed APK, no internet.
    private val selfApkFile: () -> File? = { null },
    private val apkDownloadName: String = "MappingBox.apk",
    // Remote menu control: shared [authorize] gate, phone-driven state read/write.
    private val menuState: () -> String = { "{}" },
    private val onMenuAction: (String) -> Pair<String, String> =
        { "404 Not Found" to """{"error":"Menu niedostępne."}""" },
    private val validateApk: (File) -> String? = { null },
    private val isBoxUiForeground: () -> Boolean = { true },
    private val allowedMdnsHosts: () -> Collection<String> = { emptyList() },
    private val aiGuide: () -> String = { "Android Mapping Box: read the player's MCP tool descriptions." },
    private val aiVersion: String = "preview",
    private val peerUpdateInfo: () -> String = { "{}" },
    private val setupPage: ByteArray = ByteArray(0),
    private val setupAvailable: () -> Boolean = { false },
    private val qrClock: () -> Long = { System.currentTimeMillis() },
    private val benchmarkReports: () -> String = { "[]" },
    private val benchmarkScript: ByteArray = ByteArray(0),
) : Closeable {
    // Created unbound so that reuseAddress can be set before the bind in init.
    private val listener = ServerSocket()
    // Holds every accepted socket until its worker finishes, so close can break reads that are
    // still blocked or waiting in the queue.
    private val sockets: MutableSet<Socket> = Collections.newSetFromMap(ConcurrentHashMap())
    // At most three requests run at once and eight more can wait; a ninth waiting connection makes
    // execute throw RejectedExecutionException. Core and maximum size are equal, so the zero
    // keep-alive time has no effect.
    private val workers = ThreadPoolExecutor(
        3,
        3,
        0,
        TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(8),
    )
    // Shared by /setup/film, /film and /update-apk, so a film upload also blocks an APK upload and
    // the reverse.
    private val uploading = AtomicBoolean()
    // Built on the first POST /mcp that passes authorization.
    private val aiMcp by lazy { AiMcpProtocol(menuState, listFiles, onMenuAction, aiGuide, aiVersion) }
    // Survives across sockets.
    private val failedLogins = ConcurrentHashMap<String, Pair<Int, Long>>()
    // A value from 0 to 9999 padded to four digits, for example 42 becomes "0042"; it stays the
    // same for the life of this instance.
    val code: String = String.format(Locale.ROOT, "%04d", SecureRandom().nextInt(10_000))

    // Short-lived invitation in the URL fragment, separate from the PIN;
    // renewed once eight hours have passed.
    private val qrGuard = Any()
    // 8 × 60 × 60 × 1000 = 28,800,000 ms.
    private val qrTtlMs = 8 * 60 * 60 * 1_000L
    private var qrToken = newQrToken()
    // Uses qrClock rather than the system clock, so expiry follows whatever clock was supplied.
    private var qrExpiresAt = qrClock() + qrTtlMs

    // 24 random bytes written as 48 lowercase hex digits, the exact shape isValidQrToken demands.
    private fun newQrToken(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
    }

    // Renewal happens only here: once the deadline passes, isValidQrToken rejects the old token
    // and nothing is accepted until this is called again. It reads url, which init assigns, so it
    // is only usable after construction.
    fun qrPairingUrl(): String = synchronized(qrGuard) {
        if (qrClock() >= qrExpiresAt) {
            qrToken = newQrToken()
            qrExpiresAt = qrClock() + qrTtlMs
        }
        "$url/#qr=$qrToken"
    }

    // The shape check runs outside the lock; the lock makes the token and its deadline be read
    // together, and MessageDigest.isEqual compares the bytes without stopping at the first
    // difference.
    internal fun isValidQrToken(value: String?): Boolean {
        if (value == null || !value.matches(Regex("[a-f0-9]{48}"))) return false
        return synchronized(qrGuard) {
            qrClock() < qrExpiresAt &&
                MessageDigest.isEqual(qrToken.toByteArray(Charsets.US_ASCII), value.toByteArray(Charsets.US_ASCII))
        }
    }

    // Assigned in init from the port actually bound, so it is correct after the fallback bind too.
    val url: String

    init {
        try {
            listener.reuseAddress = true
            try {
                // A backlog of six pending connections. If port 8080 is taken, port 0 lets the
                // system choose a free port, and url then carries that port.
                listener.bind(InetSocketAddress(address, 8080), 6)
            } catch (_: BindException) {
                listener.bind(InetSocketAddress(address, 0), 6)
            }
            url = "http://${address.hostAddress}:${listener.localPort}"
        } catch (error: IOException) {
            // Releases the socket when binding fails; the constructor rethrows and no accept
            // thread is started.
            listener.close()
            throw error
        }
        // Started only after url is assigned, so requests never see it unset.
        Thread(::acceptClients, "mapping-web-accept").start()
    }

    // The loop ends when accept throws, which is what closing the listener in close causes.
    private fun acceptClients() {
        try {
            while (!listener.isClosed) {
                val socket = listener.accept()
                // Registered before it is queued, so close also reaches sockets whose task never
                // runs.
                sockets += socket
                try {
                    workers.execute {
                        try {
                            // use closes the socket after handle returns or throws; a failed write
                            // of a reply lands in the empty catch.
                            socket.use { handle(it) }
                        } catch (_: IOException) {
                        } finally {
                            sockets -= socket
                        }
                    }
                } catch (_: RejectedExecutionException) {
                    // With the pool and queue full, the client gets no HTTP reply; the connection
                    // is simply closed.
                    sockets -= socket
                    socket.close()
                }
            }
        } catch (_: IOException) {
        }
    }

    // Carries the status line text. Because it extends IOException, handle must catch it before
    // the plain IOException branch, or every refusal would become a 500.
    private class Rejected(val status: String, message: String) : IOException(message)

    // DNS rebinding defense: only the exact host presented on a player menu is usable.
    // mDNS aliases are alternatives for the active IP, never independent origins.
    internal fun allowedHosts(): Set<String> {
        val port = listener.localPort
        return buildSet {
            add(url.removePrefix("http://").lowercase(Locale.ROOT))
            allowedMdnsHosts().forEach { candidate ->
                val label = BetaFeatures.sanitizeMdnsHost(candidate)
                if (label.isNotEmpty()) add("$label.local:$port".lowercase(Locale.ROOT))
            }
        }
    }

    internal fun isAllowedHost(hostHeader: String?): Boolean {
        val value = hostHeader?.trim()?.lowercase(Locale.ROOT) ?: return false
        return value in allowedHosts()
    }

    internal fun isAllowedOrigin(originHeader: String?): Boolean {
        if (originHeader == null) return true // Same-origin forms need not send Origin.
        val value = originHeader.trim().lowercase(Locale.ROOT)
        // The literal "null" (sandboxed or file page) is never accepted.
        if (!value.startsWith("http://")) return false
        // Only http origins can match, and like Host the origin must carry the port.
        return value.removePrefix("http://") in allowedHosts()
    }

    private fun handle(socket: Socket) {
        // Each blocking read gives up after 15 s with an IOException, which ends in the 500 reply.
        socket.soTimeout = 15_000
        // receive and receiveApk call mark and reset, which need a buffered stream.
        val input = socket.getInputStream().let {
            if (it is BufferedInputStream) it else BufferedInputStream(it, 8192)
        }
        val fields: Map<String, String>
        try {
            val head = ByteArrayOutputStream()
            // marker keeps the last four bytes read packed into an Int; shifting left by 8 drops
            // the oldest byte, so it equals 0x0d0a0d0a exactly after CR LF CR LF.
            var marker = 0
            while (marker != 0x0d0a0d0a) {
                val value = input.read()
                // A stream that ends before the blank line gets no reply at all.
                if (value < 0) return
                // At most 8192 header bytes are stored; the next byte past that limit yields 431.
                if (head.size() >= 8192) throw Rejected("431 Headers Too Large", "Za duży nagłówek.")
                head.write(value)
                marker = (marker shl 8) or value
            }
            // trimEnd strips the closing CR LF CR LF, so no empty header line reaches the parser.
            val lines = head.toString("US-ASCII").trimEnd().split("\r\n")
            // The request line is split on single spaces: index 0 is the method, index 1 the
            // target.
            val request = lines.first().split(' ')
            fields = buildMap {
                lines.drop(1).forEach { line ->
                    val key = line.substringBefore(':').lowercase(Locale.ROOT)
                    // Header names are lowercased; a line without a colon, or a second header with
                    // the same name (put returns the earlier value), gives 400.
                    if (!line.contains(':') || put(key, line.substringAfter(':').trim()) != null) {
                        throw Rejected("400 Bad Request", "Niepoprawne nagłówki.")
                    }
                }
            }
            // Before any authentication: a hostile page cannot even probe the API.
            if (!isAllowedHost(fields["host"])) {
                throw Rejected("403 Forbidden", "Użyj adresu z menu odtwarzacza.")
            }
            // Rate limit before the code is even examined.
            val remoteAddress = socket.inetAddress.hostAddress ?: "unknown"
            // This check runs for every route once Host passes, public pages included, so a
            // blocked address cannot even load the start page.
            val banned = failedLogins[remoteAddress]
            if (banned != null && banned.first >= 5 &&
                System.currentTimeMillis() - banned.second < 60_000
            ) {
                throw Rejected("429 Too Many Requests", "Za dużo prób. Spróbuj ponownie za minutę.")
            }
            val method = request.getOrNull(0)
            // The query string is dropped, so "/files?x=1" is routed as "/files".
            val path = request.getOrNull(1)?.substringBefore('?')
            // With no path, listOfNotNull yields a one-element list that matches no route, and the
            // request falls through to 404.
            if (listOfNotNull(method, path) == listOf("GET", "/")) {
                // The start page needs neither code nor Origin.
                reply(socket, "200 OK", "text/html", page)
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/benchmark.js")) {
                reply(socket, "200 OK", "application/javascript", benchmarkScript)
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/setup")) {
                // The setup page exists only while setupAvailable is true and a page was supplied.
                if (!setupAvailable() || setupPage.isEmpty()) {
                    throw Rejected("403 Forbidden", "Konfiguracja początkowa jest niedostępna.")
                }
                reply(socket, "200 OK", "text/html", setupPage)
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/setup/status")) {
                reply(
                    socket,
                    "200 OK",
                    "application/json",
                    """{"available":${setupAvailable() && setupPage.isNotEmpty()}}""".toByteArray(),
                )
                return
            }
            if (listOfNotNull(method, path) == listOf("PUT", "/setup/film")) {
                // This upload route asks for no code; it relies on setup being available and the
                // Origin check.
                if (!setupAvailable() || setupPage.isEmpty() || !isAllowedOrigin(fields["origin"])) {
                    throw Rejected("403 Forbidden", "Konfiguracja początkowa jest niedostępna.")
                }
                // compareAndSet lets one upload in; the finally clears the flag even when receive
                // throws.
                if (!uploading.compareAndSet(false, true)) {
                    throw Rejected("409 Conflict", "Inny film jest właśnie przesyłany.")
                }
                try { receive(input, fields) } finally { uploading.set(false) }
                // The 201 is written only after receive returned, meaning the file was stored and
                // onSaved called.
                reply(socket, "201 Created", "text/plain", "Film zapisany. Odtwarzanie rozpocznie się automatycznie.".toByteArray())
                return
            }
            if (listOfNotNull(method, path) in listOf(
                    listOf("GET", "/MappingBox.apk"), listOf("HEAD", "/MappingBox.apk"),
                    listOf("GET", "/app.apk"), listOf("HEAD", "/app.apk"),
                )
            ) {
                // Both download names are served, and HEAD sends the headers without the body.
                serveApk(socket, headOnly = method == "HEAD")
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/peer-update-info")) {
                reply(
                    socket,
                    "200 OK",
                    "application/json",
                    peerUpdateInfo().toByteArray(),
                )
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/ai")) {
                // This text needs no authorization; it points clients at /mcp and the code header.
                reply(
                    socket, "200 OK", "text/plain",
                    ("Android Mapping Box AI access (trusted LAN only).\n" +
                        "MCP: $url/mcp\n" +
                        "Use your displayed 4-digit PIN as HTTP header X-Box-Code.\n" +
                        "AI guide: GET $url/ai/guide (requires the same header).\n" +
                        "Local coding agents need network access to this player; cloud agents cannot reach private LAN IPs by default.\n").toByteArray(),
                )
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/ai/guide")) {
                authorize(fields, remoteAddress)
                reply(socket, "200 OK", "text/markdown", aiGuide().toByteArray())
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/mcp")) {
                // Authorization comes first, so an unauthorized client gets 403 instead of 405.
                authorize(fields, remoteAddress)
                // Streamable HTTP: this stateless server has no SSE push stream.
                throw Rejected(
                    "405 Method Not Allowed",
                    "MCP Streamable HTTP: use POST. No SSE stream in stateless mode.",
                )
            }
            if (listOfNotNull(method, path) == listOf("POST", "/mcp")) {
                authorize(fields, remoteAddress)
                // Any Content-Type starting with application/json passes, including one with a
                // charset parameter.
                if (!(fields["content-type"] ?: "").lowercase(Locale.ROOT)
                        .startsWith("application/json")
                ) {
                    throw Rejected("415 Unsupported Media Type", "MCP expects application/json.")
                }
                val version = fields["mcp-protocol-version"]
                // The version header is optional; only a value that is present and unsupported is
                // refused.
                if (version != null && !AiMcpProtocol.supportedProtocol(version)) {
                    throw Rejected("400 Bad Request", "Unsupported MCP protocol version.")
                }
                val request = readMenuBody(input, fields)
                val (status, reply) = aiMcp.handle(request)
                // A null reply from the protocol handler is sent as an empty body with the
                // returned status.
                reply(socket, status, "application/json", (reply ?: "").toByteArray())
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/benchmark/reports")) {
                authorize(fields, remoteAddress)
                reply(socket, "200 OK", "application/json", benchmarkReports().toByteArray())
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/stats")) {
                authorize(fields, remoteAddress)
                reply(socket, "200 OK", "text/plain", statistics().toByteArray())
                return
            }
            if (listOfNotNull(method, path) == listOf("GET", "/files")) {
                authorize(fields, remoteAddress)
                reply(socket, "200 OK", "application/json", listFiles().toByteArray())
                return
            }
            // Both paths return the same menu state JSON.
            if (listOfNotNull(method, path) == listOf("GET", "/menu") || listOfNotNull(method, path) == listOf("GET", "/api/status")) {
                authorize(fields, remoteAddress)
                reply(socket, "200 OK", "application/json", menuState().toByteArray())
                return
            }
            if (listOfNotNull(method, path) == listOf("POST", "/menu")) {
                authorize(fields, remoteAddress)
                val request = readMenuBody(input, fields)
                // onMenuAction supplies both the status line and the JSON body.
                val (status, reply) = onMenuAction(request)
                reply(socket, status, "application/json", reply.toByteArray())
                return
            }
            if (listOfNotNull(method, path) == listOf("DELETE", "/file")) {
                authorize(fields, remoteAddress)
                val id = fields["x-file-id"] ?: ""
                // The id must be 1 to 400 characters, each a letter, digit, underscore, hyphen,
                // colon or dot.
                if (id.length !in 1..400 || !id.matches(Regex("[A-Za-z0-9_\\-:.]+"))) {
                    throw Rejected("400 Bad Request", "Nieprawidłowy identyfikator pliku.")
                }
                // The callback decides; false becomes 409 with a generic reason.
                if (!deleteVideo(id)) {
                    throw Rejected(
                        "409 Conflict",
                        "Nie można usunąć pliku. Może być odtwarzany, niedostępny lub chroniony.",
                    )
                }
                reply(socket, "200 OK", "text/plain", "Plik usunięty.".toByteArray())
                return
            }
            if (listOfNotNull(method, path) == listOf("PUT", "/film")) {
                authorize(fields, remoteAddress)
                if (!uploading.compareAndSet(false, true)) {
                    throw Rejected("409 Conflict", "Inny film jest właśnie przesyłany.")
                }
                try { receive(input, fields) } finally { uploading.set(false) }
                reply(
                    socket,
                    "201 Created",
                    "text/plain",
                    "Film zapisany. Na odtwarzaczu wybierz Film → Filmy w pamięci odtwarzacza.".toByteArray(),
                )
                return
            }
            // Every method or path not matched above, unknown methods included, ends here as 404.
            if (listOfNotNull(method, path) != listOf("POST", "/update-apk")) {
                throw Rejected("404 Not Found", "Brak strony.")
            }
            authorize(fields, remoteAddress)
            if (!uploading.compareAndSet(false, true)) {
                throw Rejected("409 Conflict", "Inne przesyłanie jest właśnie w toku.")
            }
            // A failed write is reported as an APK failure, not as a film failure.
            try {
                // A Rejected from validation passes through with its own status; any other
                // IOException becomes an APK-specific 500, and the finally clears the upload flag
                // either way.
                receiveApk(input, fields)
            } catch (error: Rejected) {
                throw error
            } catch (_: IOException) {
                throw Rejected(
                    "500 Upload Failed",
                    "Nie udało się zapisać pliku APK. Sprawdź połączenie i wolną pamięć.",
                )
            } finally {
                uploading.set(false)
            }
            // The wording is chosen from isBoxUiForeground at reply time, after the APK is staged.
            reply(
                socket,
                "200 OK",
                "text/plain",
                (
                    if (isBoxUiForeground()) {
                        "Aktualizacja zapisana. Na odtwarzaczu otwiera się instalator."
                    } else {
                        "Aktualizacja zapisana. Wróć do aplikacji MappingBox na odtwarzaczu lub dotknij powiadomienia, aby uruchomić instalator."
                    }
                    ).toByteArray(),
            )
        } catch (error: Rejected) {
            // If writing this reply fails, the IOException escapes to the worker's empty catch.
            reply(socket, error.status, "text/plain", (error.message ?: "").toByteArray())
        } catch (_: IOException) {
            // Any other IOException, from any route, gets this reply, for example a body that
            // ended early in readMenuBody.
            reply(
                socket,
                "500 Upload Failed",
                "text/plain",
                "Nie udało się zapisać całego filmu. Sprawdź połączenie i wolną pamięć.".toByteArray(),
            )
        }
    }

    // On any failure: refuse before the body is read, count the attempt.
    private fun authorize(
        fields: Map<String, String>,
        clientAddress: String,
    ) {
        // Either the PIN or a valid QR token, always from an allowed origin.
        val allowed = (fields["x-box-code"] == code || isValidQrToken(fields["x-box-qr-token"])) &&
            isAllowedOrigin(fields["origin"])
        // A request counts as a failure whether the code, the token or the Origin was wrong.
        if (!allowed) {
            // The count continues only if the previous failure was under a minute ago; otherwise
            // it restarts at 1. Example: four failures, then a fifth 10 s later, stores 5. Every
            // request from that address then gets 429 until 60 s have passed. The stored record is
            // read and replaced in one step, so parallel failures each add one.
            failedLogins.compute(clientAddress) { _, last ->
                ((if (last != null &&
                        System.currentTimeMillis() - last.second < 60_000
                    ) last.first else 0) + 1) to System.currentTimeMillis()
            }
            throw Rejected("403 Forbidden", "Niepoprawny kod z menu odtwarzacza.")
        }
        // Any success clears the record, so the next failure starts counting at 1.
        failedLogins.remove(clientAddress)
    }

    private fun readMenuBody(input: BufferedInputStream, fields: Map<String, String>): String {
        // Chunked bodies are refused outright; only a fixed Content-Length is read.
        if ("transfer-encoding" in fields) throw Rejected("400 Bad Request", "Nieprawidłowa długość żądania.")
        // A missing or non-numeric length gives 400, and one outside 1..32,768 is refused before
        // any allocation.
        val size = fields["content-length"]?.toIntOrNull()
            ?: throw Rejected("400 Bad Request", "Nieprawidłowa długość żądania.")
        if (size <= 0) throw Rejected("400 Bad Request", "Puste żądanie.")
        if (size > 32_768) throw Rejected("413 Payload Too Large", "Żądanie jest za duże.")
        val bytes = ByteArray(size)
        // readFully throws EOFException when the client sends fewer bytes than announced, which
        // handle turns into 500.
        DataInputStream(input).readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun receive(input: BufferedInputStream, fields: Map<String, String>) {
        val length = fields["content-length"]?.toLongOrNull() ?: 0L
        // Twelve bytes is the minimum so the header check below can always read its twelve bytes.
        if (length < 12 || "transfer-encoding" in fields) {
            throw Rejected("400 Bad Request", "Nieprawidłowa długość filmu.")
        }
        val originalName = try {
            URLDecoder.decode(fields["x-video-name"].orEmpty(), "UTF-8")
        } catch (_: IllegalArgumentException) {
            ""
        }
        // The decoded name must be 5 to 240 characters ending in .mp4, so "a.mp4" is the shortest
        // accepted, and it may hold no control character or slash.
        if (originalName.length !in 5..240 || !originalName.endsWith(".mp4", true) ||
            originalName.any { it.isISOControl() || it == '/' || it == '\\' }
        ) {
            throw Rejected("415 Unsupported Media Type", "Wybierz plik MP4.")
        }
        // Keeps 64 MiB free: with 1 GiB usable, the largest accepted film is 960 MiB.
        val reserve = 64L * 1024 * 1024
        if ((!directory.isDirectory && !directory.mkdirs()) || length > directory.usableSpace - reserve) {
            throw Rejected("507 Insufficient Storage", "Za mało miejsca w pamięci odtwarzacza.")
        }
        var remaining = length
        // Limits reads to Content-Length, so the copy sees end of stream after exactly that many
        // bytes; it only supports array reads, and single-byte read throws.
        val exact = object : InputStream() {
            override fun read(): Int = throw UnsupportedOperationException()
            override fun read(buffer: ByteArray, offset: Int, requested: Int): Int {
                if (remaining == 0L) return -1
                val read = input.read(buffer, offset, minOf(requested.toLong(), remaining).toInt())
                if (read > 0) remaining -= read.toLong()
                return read
            }
        }
        // mark and reset put the twelve header bytes back, so the copy still receives the whole
        // file.
        input.mark(12)
        val header = ByteArray(12)
        DataInputStream(input).readFully(header)
        input.reset()
        // Bytes 4 to 7 of an MP4 file hold the type of its first box, which must be "ftyp".
        if (String(header, 4, 4, Charsets.US_ASCII) != "ftyp") {
            throw Rejected("415 Unsupported Media Type", "Plik nie ma nagłówka filmu MP4.")
        }

        // The copy gets the expected size, and stops when the listener has been closed.
        val target = VerifiedVideoCopy.copy(
            input = exact,
            directory = directory,
            expectedSize = length,
            cancelled = { listener.isClosed },
        )
        // onSaved receives the stored file and the client's decoded name, which was not used for
        // the stored path.
        onSaved(target, originalName)
    }

    private fun receiveApk(input: BufferedInputStream, fields: Map<String, String>) {
        val length = fields["content-length"]?.toLongOrNull() ?: 0L
        // Four bytes is the minimum, leaving room for the two-byte signature check.
        if (length < 4 || "transfer-encoding" in fields) {
            throw Rejected("400 Bad Request", "Nieprawidłowa długość pliku APK.")
        }
        val originalName = try {
            // Only the file's presentation name is client supplied. The cache
            // filenames below are fixed, so it cannot choose another path.
            URLDecoder.decode(fields["x-apk-name"].orEmpty(), "UTF-8")
        } catch (_: IllegalArgumentException) {
            ""
        }
        if (originalName.length !in 5..240 || !originalName.endsWith(".apk", true) ||
            originalName.any { it.isISOControl() || it == '/' || it == '\\' }
        ) {
            throw Rejected("400 Bad Request", "Wybierz plik APK.")
        }
        val reserve = PeerUpdatePolicy.MIN_FREE_BYTES
        // The free-space reserve comes from PeerUpdatePolicy instead of the fixed film reserve.
        if ((!apkCacheDir.isDirectory && !apkCacheDir.mkdirs()) || length > apkCacheDir.usableSpace - reserve) {
            throw Rejected("507 Insufficient Storage", "Za mało miejsca na aktualizację.")
        }
        // A valid APK is a ZIP, so it begins with "PK". Reject anything else
        // before it can occupy or mislabel the cache.
        input.mark(4)
        val header = ByteArray(2)
        DataInputStream(input).readFully(header)
        input.reset()
        if (header[0] != 0x50.toByte() || header[1] != 0x4b.toByte()) {
            throw Rejected("400 Bad Request", "Plik nie jest prawidłowym archiwum APK (brak nagłówka PK).")
        }
        // Bytes go to the .part file first, and pending-update.apk is replaced only after
        // validation passed.
        val partial = File(apkCacheDir, "pending-update.apk.part")
        val target = File(apkCacheDir, "pending-update.apk")
        try {
            partial.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                var remaining = length
                while (remaining > 0) {
                    // Checked on every block, so close stops a transfer that is under way.
                    if (listener.isClosed) throw IOException("Przerwano")
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    // End of stream before Content-Length bytes means the client stopped early.
                    if (read < 0) throw IOException("Niepełny plik APK")
                    output.write(buffer, 0, read)
                    remaining -= read
                }
                output.flush()
            }
            // validateApk returns a reason to refuse, or null to accept; its reason is sent as a
            // 400 body.
            validateApk(partial)?.let { throw Rejected("400 Bad Request", it) }
            // The delete and rename run under STAGING_LOCK, so other holders of that lock never
            // see a missing or half-replaced target.
            synchronized(PeerUpdatePolicy.STAGING_LOCK) {
                // The old target is deleted first because renameTo may fail while a file of that
                // name exists.
                if (target.exists() && !target.delete()) {
                    throw IOException("Nie można zastąpić poprzedniego APK.")
                }
                if (!partial.renameTo(target)) throw IOException("Nie udało się zapisać pliku aktualizacji.")
            }
            // Called only after the rename succeeded.
            onApkUploaded()
        } finally {
            // Removes the .part file after any failure; after a successful rename it no longer
            // exists.
            if (partial.exists()) partial.delete()
        }
    }

    // Box-only self-update for a LAN peer. Streams the installed APK; no internet.
    private fun serveApk(socket: Socket, headOnly: Boolean) {
        // The file must exist, be readable and be non-empty, otherwise 404.
        val apk = selfApkFile()?.takeIf { it.isFile && it.canRead() && it.length() > 0 }
            ?: throw Rejected("404 Not Found", "Brak pliku APK aplikacji.")
        // Each character outside letters, digits, dot, underscore and hyphen becomes "_", so
        // "Mapping Box.apk" becomes "Mapping_Box.apk"; an empty name falls back to the default.
        val safeName = apkDownloadName.replace(Regex("[^A-Za-z0-9._-]"), "_")
            .ifBlank { "MappingBox.apk" }
        val output = socket.getOutputStream()
        // Content-Length is taken from the file size when the headers are written.
        output.write(
            (
                "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/vnd.android.package-archive\r\n" +
                    "Content-Length: ${apk.length()}\r\n" +
                    "Content-Disposition: attachment; filename=\"$safeName\"\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "X-Content-Type-Options: nosniff\r\n" +
                    "Connection: close\r\n\r\n"
                ).toByteArray(Charsets.US_ASCII),
        )
        if (!headOnly) {
            apk.inputStream().use { input ->
                val buffer = ByteArray(65_536)
                // Streams until end of file; closing the listener stops the copy, leaving the
                // client with fewer bytes than announced.
                while (!listener.isClosed) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        }
        output.flush()
    }

    // Writes status, headers and body in one reply; the charset is added to every type, and
    // Connection: close matches the one-request-per-socket handling.
    private fun reply(socket: Socket, status: String, type: String, body: ByteArray) {
        val output = socket.getOutputStream()
        output.write(
            (
                "HTTP/1.1 $status\r\n" +
                    "Content-Type: $type; charset=utf-8\r\n" +
                    "Content-Length: ${body.size}\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "X-Content-Type-Options: nosniff\r\n" +
                    "Connection: close\r\n\r\n"
                ).toByteArray(Charsets.US_ASCII),
        )
        output.write(body)
        output.flush()
    }

    override fun close() {
        // Closing the listener first ends the accept loop; shutdownNow then interrupts running
        // workers and drops queued tasks, and closing the tracked sockets unblocks reads and
        // releases sockets of dropped tasks.
        listener.close()
        workers.shutdownNow()
        sockets.forEach { runCatching { it.close() } }
    }
}
