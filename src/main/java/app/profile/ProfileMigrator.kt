/*
 * Keeps one untyped payload whose runtime type is fixed by the constructor through kind, and every
 * method casts payload to the type it needs, so calling a method that doesn't match how the
 * instance was built throws ClassCastException. Path methods append command objects to the kind 29
 * list, and draw methods work through a DrawTarget. The storage methods read and write a JSON
 * store in the kind 14 directory under the instance lock. fetchResponse vets the host's addresses,
 * opens TLS over a raw socket and hands it to request, which writes a GET and parses the reply;
 * the animation overrides forward to the kind 21 ComponentAnimationSpec, and the companion holds
 * shared hashing and raw HTTP reading helpers.
 */
package app.profile

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import android.util.Log
import android.view.View
import android.view.autofill.AutofillManager
import androidx.compose.animation.core.D_2
import androidx.compose.animation.core.E_2
import androidx.compose.animation.core.R0_2
import androidx.compose.animation.s0_2
import androidx.compose.animation.z0_2
import androidx.compose.runtime.collection.e_2
import androidx.compose.ui.graphics.vector.j_2
import androidx.compose.ui.graphics.vector.o_2
import androidx.compose.ui.graphics.vector.s
import androidx.compose.ui.graphics.vector.u
import androidx.compose.ui.graphics.vector.v_2
import androidx.compose.ui.graphics.vector.w_2
import androidx.profileinstaller.ProfileInstallReceiver
import animation.ComponentAnimationSpec
import app.routing.Url
import app.subscription.InvalidInputException
import app.subscription.Registry
import app.subscription.UrlAuthority
import app.subscription.UrlUtils
import checks.Checks
import diagnostics.DiagnosticsLog
import drawing.DrawTarget
import futures.FailureHolder
import futures.FutureHelper
import http.UnsgnProducer
import install.InstallCallback
import messaging.MessageLoop
import network.HostResolver
import org.json.JSONObject
import state.InitialState
import transition.TransitionSource
import work.FutureValue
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

class ProfileMigrator : InstallCallback, R0_2 {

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

    constructor(kind: Int, payload: Any) {
        this.kind = kind
        this.payload = payload
    }

    constructor(source: TransitionSource) {
        kind = 16
        payload = s0_2(z0_2.a, source)
    }

    /**
     * Only kind 14 gets the directory from getDir("flutter", 0); any other kind gets a
     * DiagnosticsLog built on the application context rather than the one passed in.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        payload = when (kind) {
            14 -> context.getDir("flutter", 0)
            else -> DiagnosticsLog(context.applicationContext, "diagnostics", 163840)
        }
    }

    /**
     * Kinds with no branch still get a payload, an empty HashSet; kind 23 wraps a 16-slot null
     * array in e_2.
     */
    constructor(kind: Int) {
        this.kind = kind
        payload = when (kind) {
            5 -> InitialState.DEFAULT
            12 -> HashMap<Any?, Any?>()
            15 -> Registry(1)
            23 -> e_2(arrayOfNulls<androidx.compose.foundation.lazy.layout.l_2>(16))
            29 -> ArrayList<Any?>(32)
            else -> HashSet<Any?>()
        }
    }

    // Builds one arc segment array per pair of neighbouring time points.
    constructor(arcModes: IntArray, timePoints: FloatArray, y: Array<FloatArray>) {
        kind = 17
        // One segment per pair of neighbouring time points, so three time points give two
        // segments; arcModes must hold at least segmentCount entries and y one more, or indexing
        // throws.
        val segmentCount = timePoints.size - 1
        val arcs = arrayOfNulls<Array<androidx.compose.animation.core.v_2>>(segmentCount)
        // lastMode remembers the last explicit 1 or 2 so that mode 3 can alternate it: starting
        // from 1, modes 3, 3, 3 yield 2, 1, 2. Mode 0 becomes 3, modes 4 and 5 pass through
        // without touching lastMode, and any other value keeps the previous segment's mode.
        var lastMode = 1
        var mode = 1
        for (i in 0 until segmentCount) {
            when (arcModes[i]) {
                0 -> mode = 3
                1 -> {
                    lastMode = 1
                    mode = lastMode
                }
                2 -> {
                    lastMode = 2
                    mode = lastMode
                }
                3 -> {
                    lastMode = if (lastMode == 1) 2 else 1
                    mode = lastMode
                }
                4 -> mode = 4
                5 -> mode = 5
            }
            val start = y[i]
            val end = y[i + 1]
            val startTime = timePoints[i]
            val endTime = timePoints[i + 1]
            // Each v_2 takes one coordinate pair from both rows, arc j reading indices 2j and
            // 2j+1; a four-value row gives two arcs.
            val count = start.size / 2 + start.size % 2
            val segmentMode = mode
            arcs[i] = Array(count) { j ->
                val k = j * 2
                androidx.compose.animation.core.v_2(
                    segmentMode, startTime, endTime, start[k], start[k + 1], end[k], end[k + 1]
                )
            }
        }
        payload = arcs
    }

    /**
     * A null array gives an empty E_2 built with 16; otherwise the values are copied first, so the
     * caller's array is never written to.
     */
    constructor(values: LongArray?) {
        kind = 27
        val list: androidx.collection.E_2
        if (values != null) {
            val elements = values.copyOf()
            list = androidx.collection.E_2(elements.size)
            val index = list.b
            if (index < 0) {
                Checks.indexOutOfBounds("")
            }
            // Inserts at index list.b. If list.a is shorter than list.b plus the value count, it
            // grows to the larger of that need and 1.5 times its length: a need of 20 with length
            // 10 gives 20, and a need of 12 with length 10 gives 15. The values are then copied in
            // and list.b advances by their count.
            if (elements.size != 0) {
                val required = elements.size + index
                val content = list.a
                if (content.size < required) {
                    list.a = content.copyOf(Math.max(required, content.size * 3 / 2))
                }
                val target = list.a
                val size = list.b
                if (index != size) {
                    target.copyInto(target, elements.size + index, index, size)
                }
                elements.copyInto(target, index, 0, elements.size)
                list.b += elements.size
            }
        } else {
            list = androidx.collection.E_2(16)
        }
        payload = list
    }

    /**
     * With a threshold, one E_2 per entry of threshold is built (kind 18); without one, a single
     * E_2 with 0.01 is built (kind 19). Either instance is wrapped in a ComponentAnimationSpec,
     * which b, k, l and m forward to.
     */
    constructor(dampingRatio: Float, stiffness: Float, threshold: androidx.compose.animation.core.u?) {
        kind = 21
        val animations = if (threshold != null) {
            ProfileMigrator(threshold, dampingRatio, stiffness)
        } else {
            ProfileMigrator(dampingRatio, stiffness)
        }
        payload = ComponentAnimationSpec(animations)
    }

    /**
     * Builds threshold.b() E_2 instances that share the damping ratio and stiffness, each taking
     * threshold.a(i) as its third argument; animationAt indexes into this array.
     */
    constructor(threshold: androidx.compose.animation.core.u, dampingRatio: Float, stiffness: Float) {
        kind = 18
        val size = threshold.b()
        payload = Array(size) { i -> E_2(dampingRatio, stiffness, threshold.a(i)) }
    }

    constructor(dampingRatio: Float, stiffness: Float) {
        kind = 19
        payload = E_2(dampingRatio, stiffness, 0.01f)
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

    fun postUpdate() {
        // Reads active and sends the message while holding loop.lock, so other code taking that
        // lock sees the check and the send as one step; nothing is sent while the loop is
        // inactive.
        synchronized((payload as MessageLoop).lock) {
            val loop = payload as MessageLoop
            if (loop.active) {
                loop.handler.obtainMessage(2131296474).sendToTarget()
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
     * The path methods only append command objects in call order, drawing nothing, and each
     * assumes the kind 29 ArrayList payload.
     */
    fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        (payload as ArrayList<Any?>).add(o_2(x1, y1, x2, y2))
    }

    fun quadToRelative(dx1: Float, dy1: Float, dx2: Float, dy2: Float) {
        (payload as ArrayList<Any?>).add(u(dx1, dy1, dx2, dy2))
    }

    /**
     * pivot packs two float bit patterns, x in the high 32 bits and y in the low 32, so a pivot of
     * (2f, 3f) is 0x4000000040400000. The canvas gets h with the pivot, c with the factors, then h
     * with the negated pivot.
     */
    fun scale(scaleX: Float, scaleY: Float, pivot: Long) {
        val canvas = (payload as DrawTarget).canvas()
        val pivotXBits = (pivot shr 32).toInt()
        val pivotX = Float.fromBits(pivotXBits)
        val pivotYBits = (pivot and 0xffffffffL).toInt()
        canvas.h(pivotX, Float.fromBits(pivotYBits))
        canvas.c(scaleX, scaleY)
        canvas.h(-Float.fromBits(pivotXBits), -Float.fromBits(pivotYBits))
    }

    fun setException(e: Exception) {
        val future = payload as FutureValue
        val failure = FailureHolder(e)
        // complete is called only when compareAndSetValue reports that it swapped the null value
        // for the FailureHolder; if a value was already set, the exception is dropped.
        if (FutureHelper.atomicHelper.compareAndSetValue(future, null, failure)) {
            FutureHelper.complete(future)
        }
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

    fun translate(dx: Float, dy: Float) {
        (payload as DrawTarget).canvas().h(dx, dy)
    }

    fun verticalLineTo(y: Float) {
        (payload as ArrayList<Any?>).add(w_2(y))
    }

    fun verticalLineToRelative(dy: Float) {
        (payload as ArrayList<Any?>).add(v_2(dy))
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
        writeCount += 1L
    }

    override fun a(): Boolean {
        return false
    }

    override fun b(
        initialValue: androidx.compose.animation.core.u,
        targetValue: androidx.compose.animation.core.u,
        initialVelocity: androidx.compose.animation.core.u,
    ): Long {
        return (payload as ComponentAnimationSpec).b(initialValue, targetValue, initialVelocity)
    }

    fun arcTo(radiusX: Float, radiusY: Float, x: Float, y: Float, positiveArc: Boolean) {
        (payload as ArrayList<Any?>).add(
            androidx.compose.ui.graphics.vector.p_2(radiusX, radiusY, false, positiveArc, x, y)
        )
    }

    fun close() {
        (payload as ArrayList<Any?>).add(j_2.b)
    }

    fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        (payload as ArrayList<Any?>).add(androidx.compose.ui.graphics.vector.k_2(x1, y1, x2, y2, x3, y3))
    }

    fun curveToRelative(dx1: Float, dy1: Float, dx2: Float, dy2: Float, dx3: Float, dy3: Float) {
        (payload as ArrayList<Any?>).add(androidx.compose.ui.graphics.vector.q(dx1, dy1, dx2, dy2, dx3, dy3))
    }

    override fun onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Codes 6, 7 and 8 log at error level with data cast to Throwable, so data must be a Throwable
     * or null for them. Other codes log at debug level, and unlisted ones such as 9 log an empty
     * message. The receiver gets the raw code in every case.
     */
    override fun onResult(code: Int, data: Any?) {
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message)
        } else {
            Log.e("ProfileInstaller", message, data as Throwable?)
        }
        (payload as ProfileInstallReceiver).setResultCode(code)
    }

    override fun k(
        initialValue: androidx.compose.animation.core.u,
        targetValue: androidx.compose.animation.core.u,
        initialVelocity: androidx.compose.animation.core.u,
    ): androidx.compose.animation.core.u {
        return (payload as ComponentAnimationSpec).k(initialValue, targetValue, initialVelocity)
    }

    override fun l(
        playTimeNanos: Long,
        initialValue: androidx.compose.animation.core.u,
        targetValue: androidx.compose.animation.core.u,
        initialVelocity: androidx.compose.animation.core.u,
    ): androidx.compose.animation.core.u {
        return (payload as ComponentAnimationSpec).l(playTimeNanos, initialValue, targetValue, initialVelocity)
    }

    override fun m(
        playTimeNanos: Long,
        initialValue: androidx.compose.animation.core.u,
        targetValue: androidx.compose.animation.core.u,
        initialVelocity: androidx.compose.animation.core.u,
    ): androidx.compose.animation.core.u {
        return (payload as ComponentAnimationSpec).m(playTimeNanos, initialValue, targetValue, initialVelocity)
    }

    /**
     * Kind 18 picks the per-entry E_2 by index, where an index past the array throws, and kind 19
     * returns its single E_2 for any index; any other kind casts payload to D_2.
     */
    fun animationAt(index: Int): D_2 {
        return when (kind) {
            18 -> (payload as Array<E_2>)[index]
            19 -> payload as E_2
            else -> payload as D_2
        }
    }

    fun horizontalLineTo(x: Float) {
        (payload as ArrayList<Any?>).add(androidx.compose.ui.graphics.vector.l_2(x))
    }

    fun horizontalLineToRelative(dx: Float) {
        (payload as ArrayList<Any?>).add(androidx.compose.ui.graphics.vector.r(dx))
    }

    fun inset(left: Float, top: Float, right: Float, bottom: Float) {
        val target = payload as DrawTarget
        val canvas = target.canvas()
        // Size packs width in the high 32 bits and height in the low 32, as the scale pivot does.
        // Width loses left plus right and height loses top plus bottom, so 100 by 80 inset by 10
        // on every side becomes 80 by 60.
        val width = Float.fromBits((target.size() shr 32).toInt()) - (right + left)
        val height = Float.fromBits((target.size() and 0xffffffffL).toInt()) - (bottom + top)
        val newSize = (height.toRawBits().toLong() and 0xffffffffL) or (width.toRawBits().toLong() shl 32)
        // NaN also fails these >= tests, so a NaN width or height goes to E_2.a just like a
        // negative one, before setSize and canvas.h receive the new size and the left and top
        // offsets.
        if (!(Float.fromBits((newSize shr 32).toInt()) >= 0f &&
                Float.fromBits((newSize and 0xffffffffL).toInt()) >= 0f)
        ) {
            androidx.compose.ui.graphics.E_2.a("Width and height must be greater than or equal to zero")
        }
        target.setSize(newSize)
        canvas.h(left, top)
    }

    fun lineTo(x: Float, y: Float) {
        (payload as ArrayList<Any?>).add(androidx.compose.ui.graphics.vector.m_2(x, y))
    }

    fun lineToRelative(dx: Float, dy: Float) {
        (payload as ArrayList<Any?>).add(s(dx, dy))
    }

    // Plain HTTPS GET over a socket pinned to a checked address of the host.
    fun fetchResponse(rawUrl: String, headers: LinkedHashMap<String, String>, timeoutMillis: Long, maxBytes: Int): UnsgnProducer {
        val url = UrlUtils.parse(rawUrl) ?: throw InvalidInputException("Migration address rejected.", 0)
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
            if (!UrlUtils.isAllowedAddress(octets.toIntArray())) {
                throw InvalidInputException("Migration address rejected.", 0)
            }
        }
        val port = url.port()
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
            .append(UrlAuthority.of(url))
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
        // Names are lowercased with Locale.ROOT and repeated names are joined with a comma and a
        // space. Lines with no colon or a leading colon are skipped, and an empty line, which end
        // of stream also yields, ends the headers.
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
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

    fun moveTo(x: Float, y: Float) {
        (payload as ArrayList<Any?>).add(androidx.compose.ui.graphics.vector.n_2(x, y))
    }

    fun notifyVisibility(view: View, virtualId: Int, visible: Boolean) {
        // Below API 27 the call is skipped, because this AutofillManager overload for virtual
        // views exists only from API 27.
        if (Build.VERSION.SDK_INT >= 27) {
            (payload as AutofillManager).notifyViewVisibilityChanged(view, virtualId, visible)
        }
    }
}
