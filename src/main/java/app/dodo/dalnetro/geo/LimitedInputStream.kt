/*
 * Wraps a buffered stream so that callers see at most a fixed byte count. Reaching the limit reads
 * like a normal end, but running short first throws.
 */
package app.dodo.dalnetro.geo

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream

/** Reads at most [remaining] bytes from [stream]; an early end of the stream is an error. */
class LimitedInputStream(
    private val stream: BufferedInputStream,
    private var remaining: Long,
) : InputStream() {
    override fun read(): Int {
        // At the limit, -1 is returned without touching the underlying stream, so any bytes after
        // the limit stay unread.
        if (remaining <= 0L) return -1
        val value = stream.read()
        if (value < 0) throw IOException("truncated")
        remaining -= 1L
        return value
    }

    override fun read(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        val rem = remaining
        if (rem <= 0L) return -1
        // Each request is capped to what is left: a request for 8192 bytes with 100 remaining
        // reads at most 100.
        val toRead = length.toLong().coerceAtMost(rem).toInt()
        val read = stream.read(buffer, offset, toRead)
        if (read < 0) throw IOException("truncated")
        remaining -= read.toLong()
        return read
    }
}
