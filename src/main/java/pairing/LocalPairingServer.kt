/*
 * Holds the pieces of a small local HTTP-style server: a cached thread pool, a server socket and
 * the current Pairing, which stop() closes and clears. The companion supplies helpers to read one
 * request line at a time from a buffered stream and to send a single JSON response that closes the
 * connection.
 */
package pairing

import android.content.Context
import app.dodo.dalnetro.MainActivityCallback
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class LocalPairingServer(private val context: Context, private val listener: MainActivityCallback) {
    private val executor = Executors.newCachedThreadPool()
    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    @Volatile private var pairing: Pairing? = null

    /**
     * Synchronized so concurrent stops cannot interleave; a failing close is ignored, and both the
     * socket and the pairing are cleared regardless.
     */
    @Synchronized fun stop() { runCatching { serverSocket?.close() }; serverSocket = null; pairing = null }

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
            val out = ByteArrayOutputStream(); while (true) { val value = stream.read(); if (value == -1) return out.toString(k3.a_2.c.name()).takeIf { out.size() != 0 }; if (value == '\n'.code) return out.toString(k3.a_2.c.name()).trimEnd('\r'); if (out.size() > 16 * 1024) return null; out.write(value) }
        }
    }
}
