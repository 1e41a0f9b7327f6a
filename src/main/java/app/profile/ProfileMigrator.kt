/*
 * Keeps one untyped payload whose runtime type is fixed by the constructor through kind, and every
 * method casts payload to the type it needs, so calling a method that doesn't match how the
 * instance was built throws ClassCastException. The storage methods read and write a JSON
 * store in the kind 14 directory under the instance lock. fetchResponse vets the host's addresses,
 * opens TLS over a raw socket and hands it to request, which writes a GET and parses the reply;
 * the companion holds shared hashing and raw HTTP reading helpers. (The library bodies the
 * shrinker merged in here - Compose's path builder, animation specs, ProfileInstaller's callback,
 * autofill and future helpers - are left out: the real libraries do that work.)
 */
package app.profile

import android.content.Context
import android.util.AtomicFile
import app.routing.Url
import app.subscription.EndpointValidator
import app.subscription.InvalidInputException
import app.subscription.UrlUtils
import http.UnsgnProducer
import network.HostResolver
import org.json.JSONObject
import store.DiagnosticsStore
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class ProfileMigrator {

    // Selects which role this instance plays; decides how payload is read.
    @JvmField
    val kind: Int

    /**
     * Set once by each constructor; its type follows kind, for example a File for kind 14, a
     * HashMap for 12 and an ArrayList of capacity 32 for 29, so each cast below assumes the
     * matching constructor was used.
     */
    @JvmField
    val payload: Any

    /** The payload, under the name its callers use. */
    val target: Any get() = payload

    constructor(kind: Int, payload: Any) {
        this.kind = kind
        this.payload = payload
    }

    /**
     * Only kind 14 gets the directory from getDir("flutter", 0); any other kind gets a
     * DiagnosticsStore built on the application context rather than the one passed in.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        payload = when (kind) {
            14 -> context.getDir("flutter", 0)
            else -> DiagnosticsStore(context.applicationContext, "diagnostics", 163840)
        }
    }

    companion object {
        @JvmField
        @Volatile
        var instance: ProfileMigrator? = null

        // Bumped after every write to the storage files.
        @JvmField
        @Volatile
        var writeCount: Long = 0L

        /**
         * Prepended with a newline to every input before hashing, so these digests differ from a
         * plain SHA-256 of the same string.
         */
        private val SRV_ADD_SCHEMA = "dodo-rescue/add/v1"

        @JvmStatic
        fun sha256Prefixed(s: String): String {
            // Hashes the UTF-8 bytes of the schema, a newline and s, and returns 64 lowercase hex
            // characters; masking with 0xFF keeps a byte of -1 formatting as ff rather than
            // ffffffff.
            val md = MessageDigest.getInstance("SHA-256")
            val dig = md.digest(("$SRV_ADD_SCHEMA\n$s").toByteArray(StandardCharsets.UTF_8))
            return dig.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        }

        // ---- raw http helpers (size cap and deadline) ----

        @JvmStatic
        fun readLine(`in`: BufferedInputStream): String {
            // Reads a byte at a time up to LF or end of stream, so a last line without a newline
            // is still returned, and end of stream at once gives an empty string. The size check
            // before each write lets the buffer hold at most 65,537 bytes before it throws.
            // ISO-8859-1 maps each byte to one char, and trimming CR makes CRLF and LF lines read
            // alike.
            val buf = ByteArrayOutputStream()
            while (true) {
                val b = `in`.read()
                if (b < 0 || b == '\n'.code) break
                if (buf.size() > 65_536) throw IOException("header too long")
                buf.write(b)
            }
            return buf.toString("ISO-8859-1").trimEnd('\r')
        }

        @JvmStatic
        fun remainingMillis(deadlineMillis: Long): Int {
            // Uses the same nanoTime-in-milliseconds clock that fetchResponse uses to build the
            // deadline, so wall-clock changes don't move it; a deadline of 5,000 checked at 4,200
            // returns 800, and at or past 5,000 it throws SocketTimeoutException.
            val left = deadlineMillis - System.nanoTime() / 1_000_000
            if (left <= 0) throw SocketTimeoutException()
            return left.toInt()
        }

        @JvmStatic
        fun copyBody(
            `in`: BufferedInputStream,
            out: ByteArrayOutputStream,
            maxBytes: Int,
            deadlineMillis: Long,
            limit: Long?,
        ) {
            // A null limit reads to end of stream; otherwise at most limit bytes are read, each
            // read asking for no more than what is left, so a limit of 10,000 reads 8,192 and then
            // 1,808. The deadline is checked before every read, and a chunk that would push out
            // past maxBytes throws before it is written; out is shared across calls, so the cap
            // covers the whole body.
            val chunk = ByteArray(8_192)
            var left = limit
            while (left == null || left > 0) {
                remainingMillis(deadlineMillis)
                val want = if (left == null) chunk.size else minOf(chunk.size.toLong(), left).toInt()
                val read = `in`.read(chunk, 0, want)
                if (read < 0) break
                if (out.size() + read > maxBytes) throw InvalidInputException("Migration response too large.", 0)
                out.write(chunk, 0, read)
                if (left != null) left -= read
            }
        }
    }

    // Reads the key/value store, falling back to the backup file when the main one is unreadable.
    @Synchronized
    fun readStorage(): JSONObject {
        // GetStorage.gs is tried before GetStorage.bak. A file that can't be read, is blank or
        // doesn't parse as a JSON object moves the loop on, and if both fail an empty JSONObject
        // is returned, so callers never get null.
        for (file in listOf(File(payload as File, "GetStorage.gs"), File(payload as File, "GetStorage.bak"))) {
            val text = runCatching { file.readText() }.getOrNull()
            if (text != null) {
                val content = text.takeIf { !it.isBlank() } ?: continue
                // The return inside the inline runCatching leaves readStorage directly; a
                // JSONException from the constructor is swallowed and the loop goes on.
                runCatching { return JSONObject(content) }
            }
        }
        return JSONObject()
    }

    /**
     * Reads the files again on every call. optString gives an empty string for a missing key and
     * the text null for a JSON null, so a missing key, an empty value and a stored null, whether
     * JSON null or the string, all return null.
     */
    fun getString(key: String): String? {
        val json = readStorage()
        val text = json.optString(key)
        if (json.has(key)) {
            if (text.length > 0 && text != "null") {
                return text
            }
        }
        return null
    }

    // Writes the store to the main and the backup file; a null value removes the key.
    @Synchronized
    fun putString(key: String, value: String?) {
        // The whole store is read, changed and rewritten under this instance's lock; readStorage
        // is @Synchronized on the same object, and since the lock is reentrant the nested call
        // does not block.
        val json = readStorage()
        if (value == null) {
            json.remove(key)
        } else {
            json.put(key, value)
        }
        val text = json.toString()
        // Both files receive the same full text. AtomicFile replaces a file only on finishWrite,
        // so a write that throws calls failWrite, the previous contents stay, and the loop still
        // moves on to the backup.
        for (file in listOf(File(payload as File, "GetStorage.gs"), File(payload as File, "GetStorage.bak"))) {
            val atomic = AtomicFile(file)
            val stream = atomic.startWrite()
            val result = runCatching {
                stream.write(text.toByteArray(StandardCharsets.UTF_8))
                atomic.finishWrite(stream)
            }
            if (result.exceptionOrNull() != null) {
                atomic.failWrite(stream)
            }
        }
        // Incremented after both attempts, whatever their outcome, since write failures are not
        // rethrown.
        synchronized(Companion) {
            writeCount += 1L
        }
    }

    // Plain HTTPS GET over a socket pinned to a checked address of the host.
    fun fetchResponse(rawUrl: String, headers: LinkedHashMap<String, String>, timeoutMillis: Long, maxBytes: Int): UnsgnProducer {
        val url = UrlUtils.parseUrl(rawUrl) ?: throw InvalidInputException("Migration address rejected.", 0)
        val host = url.host
        // One overall deadline on the nanoTime clock: the connect timeout and the read timeout
        // each get what is left at that moment, and copyBody checks it again before every read.
        val deadline = System.nanoTime() / 1_000_000 + timeoutMillis
        val addresses = (payload as HostResolver).lookup(host)
        if (addresses.isEmpty()) throw InvalidInputException("Migration address rejected.", 0)
        // Every resolved address must pass, not just the one connected to, so one rejected address
        // fails the call; bytes are masked because Java bytes are signed, so 192 arrives as -64.
        for (address in addresses) {
            val octets = address.address.map { it.toInt() and 0xff }
            if (!EndpointValidator.isPublic(octets.toIntArray())) {
                throw InvalidInputException("Migration address rejected.", 0)
            }
        }
        val port = url.portOrDefault
        val socket = Socket(Proxy.NO_PROXY)
        val response: UnsgnProducer
        try {
            // Connects straight to the first vetted address with no proxy, so the name is not
            // resolved a second time between the check and the connection.
            socket.connect(InetSocketAddress(addresses.first(), port), remainingMillis(deadline))
            socket.soTimeout = remainingMillis(deadline)
            // TLS is layered over the connected socket with host as the peer name and autoClose
            // set. The default hostname verifier is run by hand because a raw SSLSocket does not
            // check names during the handshake.
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(socket, host, port, true) as SSLSocket
            ssl.startHandshake()
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                throw SSLException("hostname")
            }
            response = request(ssl, url, rawUrl, headers, maxBytes, deadline)
        } catch (e: Throwable) {
            runCatching { socket.close() }
            throw e
        }
        runCatching { socket.close() }
        return response
    }

    private fun request(
        io: Socket,
        url: Url,
        rawUrl: String,
        headers: LinkedHashMap<String, String>,
        maxBytes: Int,
        deadline: Long,
    ): UnsgnProducer {
        // An empty path becomes / and the query follows a question mark, so an empty path with
        // query a=1 sends GET /?a=1.
        var path = url.path
        if (path.isEmpty()) path = "/"
        val query = url.query
        if (query != null) path = "$path?$query"
        // Connection: close lets the server end an unsized body by closing, which is what copyBody
        // with a null limit reads up to. Caller headers follow in insertion order, and a blank
        // line ends the request head.
        val sb = StringBuilder("GET ")
            .append(path)
            .append(" HTTP/1.1\r\nHost: ")
            .append(UrlUtils.authority(url))
            .append("\r\nConnection: close\r\n")
        headers.forEach { (name, value) -> sb.append(name).append(": ").append(value).append("\r\n") }
        sb.append("\r\n")
        io.getOutputStream().write(sb.toString().toByteArray(StandardCharsets.UTF_8))
        io.getOutputStream().flush()
        val stream = io.getInputStream()
        val input = (stream as? BufferedInputStream)
            ?: BufferedInputStream(stream, 8_192)
        // The status is the second space-separated token of the first line, so HTTP/1.1 200 OK
        // gives 200; a missing or non-numeric token throws IOException.
        var status = readLine(input).split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("status")
        val responseHeaders = LinkedHashMap<String, String>()
        var headerBytes = 0L
        // Names are lowercased with Locale.ROOT and repeated names are joined with a comma and a
        // space. Lines with no colon or a leading colon are skipped, and an empty line, which end
        // of stream also yields, ends the headers.
        while (true) {
            remainingMillis(deadline)
            val line = readLine(input)
            if (line.isEmpty()) break
            headerBytes += line.length
            if (headerBytes > maxBytes) throw InvalidInputException("Migration response too large.", 0)
            val colon = line.indexOf(':')
            if (colon > 0) {
                val name = line.substring(0, colon).trim().lowercase(Locale.ROOT)
                val value = line.substring(colon + 1).trim()
                responseHeaders[name] = responseHeaders[name]?.let { "$it, $value" } ?: value
            }
        }
        val body = ByteArrayOutputStream()
        val encoding = responseHeaders["transfer-encoding"]
        // Chunked encoding takes precedence over content-length. Each size line is hex with any
        // extension after a semicolon dropped, so 1a;x=y gives 26, and a non-hex line throws
        // NumberFormatException. A zero size ends the body without reading trailers.
        if (encoding != null && "chunked" in encoding.lowercase(Locale.ROOT)) {
            while (true) {
                val size = readLine(input).substringBefore(';').trim().toLong(16)
                if (size == 0L) break
                copyBody(input, body, maxBytes, deadline, size)
                readLine(input) // chunk trailing CRLF
            }
        } else {
            // A parsable content-length bounds the read; if it is missing or unparsable, the body
            // runs to end of stream.
            copyBody(input, body, maxBytes, deadline, responseHeaders["content-length"]?.trim()?.toLongOrNull())
        }
        // Any status, including error codes, is returned as is, so callers must check it.
        return UnsgnProducer(rawUrl, status, responseHeaders, body.toByteArray())
    }

}
