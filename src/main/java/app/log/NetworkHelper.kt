/*
 * Network helpers shared by the HTTP code. asFailure wraps a caught Throwable as a failed Result,
 * as runCatching would; callers use it to swallow a failing close.
 */
package app.log

import app.directory.ChunkedInputStream
import app.dodo.dalnetro.geo.LimitedInputStream
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit

/** A response head: the status code (size) and the headers by lower-case name (elements). */
class HttpHead(val size: Int, val elements: LinkedHashMap<String, String>)

object NetworkHelper {
    /**
     * Set once per process by the first IntentHandlerTask that wires the push listeners; later
     * ones only restart the sync.
     */
    @Volatile
    @JvmField
    var initialized = false

    /** Waits for a Play-services task at most the given seconds; its failure is thrown. */
    @JvmStatic
    fun awaitTaskTimeout(task: Task<*>, seconds: Long): Any? = Tasks.await(task, seconds, TimeUnit.SECONDS)

    @JvmStatic
    fun asFailure(error: Throwable): Any = Result.failure<Any?>(error)

    /**
     * The rescue channels an import may try (ConfigImporter): a refresh with an https host takes
     * the host's verified channels first, then every import the global ones; duplicates once.
     */
    @JvmStatic
    fun collectRefreshCandidates(action: app.rescue.UpdateAction, hostName: String?, store: app.rescue.RescueChannelStore): List<Any?> {
        val hostChannels = if (action == app.rescue.UpdateAction.REFRESH && hostName != null) store.loadEnvelopes(app.rescue.Host(hostName)) else emptyList()
        return (hostChannels + store.loadEnvelopes(app.rescue.SubscriptionErrorEvent.GLOBAL)).distinct()
    }

    /**
     * One header line of an HTTP response, read a byte at a time (so nothing past the line is
     * consumed, as a CONNECT reply before TLS needs), without its CR LF; at most 64 KiB.
     */
    @JvmStatic
    fun readTrustedLine(stream: InputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val read = stream.read()
            if (read < 0) {
                if (line.size() == 0) throw IOException("eof")
                break
            }
            if (read == '\n'.code) break
            if (line.size() > 65_536) throw IOException("header too long")
            line.write(read)
        }
        return line.toString("ISO-8859-1").trimEnd('\r')
    }

    /** Reads the status line and headers of a response (ProxiedHttpClient's proxy reply and origin response). */
    @JvmStatic
    fun parseHttpResponse(stream: InputStream): HttpHead {
        val status = readTrustedLine(stream)
        if (!status.startsWith("HTTP/")) throw IOException("status")
        val code = status.substringAfter(' ', "").substringBefore(' ').toIntOrNull() ?: throw IOException("status")
        val headers = LinkedHashMap<String, String>()
        while (true) {
            val line = readTrustedLine(stream)
            if (line.isEmpty()) return HttpHead(code, headers)
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase(Locale.ROOT)] = line.substring(colon + 1).trim()
            if (headers.size > 256) throw IOException("too many headers")
        }
    }

    /** The body after [headers]: chunked, bounded by content-length, or up to the end of the stream. */
    @JvmStatic
    fun openBodyStream(stream: BufferedInputStream, headers: Map<String, String>): InputStream {
        if (headers["transfer-encoding"]?.lowercase(Locale.ROOT)?.contains("chunked") == true) return ChunkedInputStream(stream)
        val length = headers["content-length"]?.trim()?.toLongOrNull() ?: return stream
        return LimitedInputStream(stream, length)
    }
}
