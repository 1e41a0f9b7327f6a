/*
 * Bounded reads and request checks shared by the ping probe service: the ping binary's output,
 * the config text that PingProbeManager streams through the "configFd" pipe, and the https test
 * URL of the proxy probes. Every rejection is a ProbeException with the reply reason.
 */
package util

import android.os.Bundle
import android.os.ParcelFileDescriptor
import ping2.ProbeException
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.nio.charset.StandardCharsets

object ProbeIo {
    /** The same 2 MiB limit PingProbeManager puts on the config text it sends. */
    const val MAX_CONFIG_BYTES = 2_097_152

    /** Reads at most [limit] bytes from [input]; the rest of the stream is left unread. */
    @JvmStatic
    fun readBounded(input: InputStream, limit: Int): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (out.size() < limit) {
            val n = input.read(buffer, 0, minOf(buffer.size, limit - out.size()))
            if (n < 0) break
            out.write(buffer, 0, n)
        }
        return out
    }

    /** Only an absolute https URL with a host may be probed. */
    @JvmStatic
    fun validateHttpsUrl(url: String) {
        val uri = try { URI(url) } catch (e: Exception) { throw ProbeException("unsupported") }
        if (!"https".equals(uri.scheme, ignoreCase = true) || uri.host.isNullOrEmpty()) {
            throw ProbeException("unsupported")
        }
    }

    /**
     * Reads the config text from the read end of the pipe in [args] and closes it. A missing pipe
     * or a text over the limit is unsupported.
     */
    @JvmStatic
    fun readConfigFd(args: Bundle): String {
        @Suppress("DEPRECATION")
        val fd = args.getParcelable<ParcelFileDescriptor>("configFd") ?: throw ProbeException("unsupported")
        args.remove("configFd")
        val bytes = ParcelFileDescriptor.AutoCloseInputStream(fd).use { readBounded(it, MAX_CONFIG_BYTES + 1) }
        if (bytes.size() > MAX_CONFIG_BYTES) {
            throw ProbeException("unsupported")
        }
        return bytes.toString(StandardCharsets.UTF_8.name())
    }

    /** Closes and forgets the pipe in [args], if any; close failures are ignored. */
    @JvmStatic
    fun closeConfigFd(args: Bundle) {
        @Suppress("DEPRECATION")
        val fd = runCatching { args.getParcelable<ParcelFileDescriptor>("configFd") }.getOrNull() ?: return
        args.remove("configFd")
        runCatching { fd.close() }
    }
}
