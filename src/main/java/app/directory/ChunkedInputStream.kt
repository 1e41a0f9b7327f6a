/*
 * Decodes an HTTP/1.1 chunked body read from source. Each chunk's hex size line sets remaining,
 * and reads are capped to it. A zero-size chunk sets finished, skips the trailer lines and ends
 * the stream for good.
 */
package app.directory

import app.log.NetworkHelper
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream

class ChunkedInputStream(val source: BufferedInputStream) : InputStream() {
    /**
     * Bytes still unread in the current chunk; 0 means the next read must parse a new size line.
     */
    var remaining = 0L
    var finished = false

    override fun read(): Int {
        val single = ByteArray(1)
        if (read(single, 0, 1) < 0) return -1
        return single[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (finished) return -1
        if (remaining == 0L) {
            // Chunk extensions after ';' are dropped, so "1a;x=y" parses as 26.
            val line = NetworkHelper.readTrustedLine(source).substringBefore(';').trim()
            val size = line.toLongOrNull(16) ?: throw IOException("chunk")
            if (size < 0) throw IOException("chunk")
            if (size == 0L) {
                finished = true
                // Skip trailer lines up to the terminating empty line.
                do {
                    val line = runCatching { NetworkHelper.readTrustedLine(source) }.getOrDefault("")
                } while (line.isNotEmpty())
                return -1
            }
            remaining = size
        }
        // A read never crosses a chunk boundary, so it can return fewer bytes than len.
        val read = source.read(b, off, minOf(len.toLong(), remaining).toInt())
        if (read < 0) throw IOException("chunk")
        remaining -= read
        // Consumes the line that follows each chunk's data.
        if (remaining == 0L) NetworkHelper.readTrustedLine(source)
        return read
    }
}
