/*
 * Holds the pieces of a small local HTTP-style server: a cached thread pool, a server socket and
 * the current Pairing, which stop() closes and clears. The companion supplies helpers to read one
 * request line at a time from a buffered stream and to send a single JSON response that closes the
 * connection.
 */
package pairing

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class LocalPairingServer(val context: Context, val importer: PairingImporter) {
    val executor = Executors.newCachedThreadPool()
    val running = AtomicBoolean(false)
    var serverSocket: ServerSocket? = null
    @Volatile var current: Pairing? = null

    /**
     * Synchronized so concurrent stops cannot interleave; a failing close is ignored, and both the
     * socket and the pairing are cleared regardless.
     */
    @Synchronized fun stop() { runCatching { serverSocket?.close() }; serverSocket = null; current = null }

    /**
     * Opens the pairing for the device's address, as MainActivityTask kind 6 does: a running server
     * is kept while the address is unchanged, otherwise it is stopped and a new one listens on a
     * free port with a new 20-character token. Null without an address or when starting fails.
     * The setting dodo.pairing.address (runs and tests: 127.0.0.1) gives the address to announce
     * and listen on; without it the server listens on all interfaces and announces the LAN address.
     */
    fun start(): Pairing? = synchronized(this) {
        val host = localAddress()
        val current = current
        // With no local address the current pairing is returned unchanged
        // (possibly null), and a running server is left alone.
        if (host == null) {
            current
        } else {
            val running = serverSocket
            // Reuse needs a pairing for the same host and a server socket that is
            // still open; anything else stops the old server and starts over.
            if (current != null && current.ip == host && running != null && !running.isClosed) {
                current
            } else {
                stop()
                val started = runCatching {
                    val address = InetAddress.getByName(System.getProperty("dodo.pairing.address") ?: "0.0.0.0")
                    // Port 0 lets the system pick a free port, the backlog is 8,
                    // and the socket is stored before anything else can fail so
                    // that stop can close it.
                    val socket = ServerSocket(0, 8, address)
                    serverSocket = socket
                    val port = socket.localPort
                    val random: Random = SecureRandom()
                    val builder = StringBuilder()
                    // Builds a 20-character token, each character drawn with
                    // SecureRandom from the 62-character alphabet; nextInt(62)
                    // yields indices 0 to 61, covering that whole alphabet.
                    for (i in 0 until 20) {
                        builder.append(
                            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                                .get(random.nextInt(62)),
                        )
                    }
                    val info = Pairing(host, port, builder.toString())
                    this.current = info
                    executor.execute { accept(socket, info) }
                    info
                }
                // Any exception during startup stops the server again and yields
                // null rather than a half-built pairing.
                if (started.exceptionOrNull() != null) {
                    stop()
                    null
                } else {
                    started.getOrNull()
                }
            }
        }
    }

    // The address the TV announces: the setting, else the first site-local IPv4 of an interface that is up
    private fun localAddress(): String? = System.getProperty("dodo.pairing.address") ?: runCatching {
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
    }.getOrNull()

    // BackgroundTask2 mode 5: the accept loop
    fun accept(serverSocket: ServerSocket, activity: Pairing) {
        // Accept loop for the pairing server. It runs until the socket is closed or accept
        // throws, which also happens when another thread closes the socket.
        while (!serverSocket.isClosed) {
            val socket = runCatching {
                serverSocket.accept()
            }.getOrNull() ?: break
            // Each connection is handled (BackgroundTask2 mode 6) on the server's executor, so a
            // slow client does not block later accepts.
            executor.execute { handle(socket, activity) }
        }
    }

    // BackgroundTask2 mode 6: one connection, POST /import with the token, the payload imported
    fun handle(socket: Socket, pairing: Pairing) {
        val expectedToken = pairing.token
        // This flag belongs to the server and is shared by every connection, so it limits
        // the server to one import at a time.
        val busy = running
        // The use block closes the socket on every path, including every early return
        // below.
        socket.use {
            // A client that stalls for 15 seconds makes a read throw. That ends this
            // connection without sending a response.
            socket.soTimeout = 15_000
            val input = BufferedInputStream(
                socket.getInputStream(),
            )
            // If the peer closes the connection before sending a request line, nothing is
            // written back.
            val requestLine = LocalPairingServer.readLine(input) ?: return@use
            val headers = mutableMapOf<String, String>()
            while (true) {
                // The connection ended before the blank line closing the headers.
                val line = LocalPairingServer.readLine(input) ?: return@use
                // A blank line ends the header block.
                if (line.isEmpty()) {
                    break
                }
                val colon = line.indexOf(':')
                // Lines with no colon, or with a colon at position zero, are ignored.
                // Header names are lowercased so that lookups below do not depend on case;
                // a repeated header keeps its last value.
                if (colon > 0) {
                    headers[
                        line.substring(0, colon).trim().lowercase(),
                    ] = line
                        .substring(colon + 1)
                        .trim()
                }
            }
            // For example, "POST /import?token=x HTTP/1.1" gives the method POST, the
            // target "/import?token=x" and the path "/import". When the target has no '?',
            // the whole target is the path.
            val parts = requestLine.split(' ')
            val method = parts.getOrNull(0)?.uppercase()
            val target = parts.getOrNull(1).orEmpty()
            val path = target.substringBefore('?', target)
            if (method != "POST" || path != "/import") {
                LocalPairingServer.writeResponse(
                    socket,
                    404,
                    JSONObject().put("ok", false),
                )
                return@use
            }
            // The header wins when present; the query parameter is only a fallback.
            val token = headers["x-dodo-token"]?.trim()
                ?: Uri
                    .parse("http://h$target")
                    .getQueryParameter("token")
                    ?.trim()
            // An empty or missing token, or any mismatch with the pairing token, gets a
            // 401.
            if (token.isNullOrEmpty() || token != expectedToken) {
                LocalPairingServer.writeResponse(
                    socket,
                    401,
                    JSONObject().put("ok", false),
                )
                return@use
            }
            // Claims the shared flag atomically. A second import arriving while one is
            // running gets a 409 and never touches the importer.
            if (!busy.compareAndSet(false, true)) {
                LocalPairingServer.writeResponse(
                    socket,
                    409,
                    JSONObject()
                        .put("ok", false)
                        .put(
                            "error",
                            "import_in_progress",
                        ),
                )
                return@use
            }
            // Everything after a successful claim runs inside try, so the finally block
            // clears the flag on every return path, including the 400 and 500 replies.
            try {
                val length = headers["content-length"]?.toIntOrNull() ?: -1
                // A missing or unparsable Content-Length becomes -1 and is rejected. The
                // accepted range is 0 to 1,048,576 bytes.
                if (length < 0 || length >= 1_048_577) {
                    LocalPairingServer.writeResponse(
                        socket,
                        400,
                        JSONObject().put("ok", false),
                    )
                    return@use
                }
                val payloadBytes = ByteArray(length)
                var offset = 0
                // Reads until the declared length is reached or the stream ends early. A
                // short stream leaves offset below length.
                while (offset < length) {
                    val read = input.read(
                        payloadBytes,
                        offset,
                        length - offset,
                    )
                    if (read < 0) {
                        break
                    }
                    offset += read
                }
                // Only the bytes actually received are parsed. For example, if 100 bytes
                // are declared but 60 arrive, 60 bytes are decoded. Invalid JSON or a
                // missing "payload" field gives null here; a non-string payload is turned
                // into its JSON text.
                val payload = runCatching {
                    JSONObject(
                        payloadBytes.copyOf(offset)
                            .toString(Charsets.UTF_8),
                    )
                        .opt("payload")
                        ?.toString()
                        ?.trim()
                }.getOrNull()
                if (payload.isNullOrEmpty()) {
                    LocalPairingServer.writeResponse(
                        socket,
                        400,
                        JSONObject().put("ok", false),
                    )
                    return@use
                }
                // An exception thrown by the importer, or a result that is not a
                // ConnectUiState, becomes a 500.
                val result = runCatching {
                    importer.importPayload(payload) as ConnectUiState
                }.getOrElse {
                    LocalPairingServer.writeResponse(
                        socket,
                        500,
                        JSONObject().put("ok", false),
                    )
                    return@use
                }
                when {
                    // Success takes priority over inProgress. Any result that is neither
                    // one is reported as a 422 with the importer's reason, or "other" when
                    // no reason is given.
                    result.success -> {
                        LocalPairingServer.writeResponse(
                            socket,
                            200,
                            JSONObject().put("ok", true),
                        )
                    }
                    result.inProgress -> {
                        LocalPairingServer.writeResponse(
                            socket,
                            409,
                            JSONObject()
                                .put("ok", false)
                                .put(
                                    "error",
                                    "import_in_progress",
                                ),
                        )
                    }
                    else -> {
                        LocalPairingServer.writeResponse(
                            socket,
                            422,
                            JSONObject()
                                .put("ok", false)
                                .put("error", "import_failed")
                                .put(
                                    "reason",
                                    result.reason ?: "other",
                                ),
                        )
                    }
                }
            } finally {
                // Releases the server-wide flag so the next import can proceed.
                busy.set(false)
            }
        }
    }

    companion object {
        fun writeResponse(socket: Socket, code: Int, body: JSONObject) {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            val reason = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found", 409 to "Conflict", 422 to "Unprocessable Entity", 500 to "Internal Server Error")[code]
            // Content-Length counts the UTF-8 bytes of the body, not characters, so "é" adds 2;
            // Connection: close means one response per socket.
            val head = "HTTP/1.1 $code $reason\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
            runCatching { socket.getOutputStream().apply { write(head.toByteArray(Charsets.UTF_8)); write(bytes); flush() } }
        }

        // Reads one line up to '\n' without the trailing '\r'; gives up on lines longer than 16 KiB.
        @Throws(IOException::class)
        fun readLine(stream: BufferedInputStream): String? {
            // The size check runs before each write, so the buffer keeps up to 16385 bytes and the
            // next byte returns null; at end of stream a partial line is returned untrimmed, and
            // an empty one becomes null.
            val out = ByteArrayOutputStream(); while (true) { val value = stream.read(); if (value == -1) return out.toString(Charsets.UTF_8.name()).takeIf { out.size() != 0 }; if (value == '\n'.code) return out.toString(Charsets.UTF_8.name()).trimEnd('\r'); if (out.size() > 16 * 1024) return null; out.write(value) }
        }
    }
}
