/*
 * readBounded: the size-capped body read of app.directory.HttpFetcher. A null stream (no body)
 * gives an empty array. At most maxBytes + 1 bytes are read, so a body over the cap comes back one
 * byte longer than maxBytes, which BackendDirectory.refresh's size check then rejects.
 */
package streams

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun readBounded(stream: InputStream?, maxBytes: Int): ByteArray {
    if (stream == null) return ByteArray(0)
    stream.use {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        val limit = maxBytes.toLong() + 1
        while (out.size() < limit) {
            val n = it.read(buffer, 0, minOf(buffer.size.toLong(), limit - out.size()).toInt())
            if (n < 0) break
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }
}
