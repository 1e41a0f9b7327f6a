/*
 * Wraps a buffered stream so that at most remaining bytes can be read; after that, reads return -1
 * without touching the stream.
 */
package app.directory

import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.IOException

class LimitedInputStream(stream: BufferedInputStream, var remaining: Long) :
    FilterInputStream(stream) {
    override fun read(): Int {
        if (remaining <= 0) return -1
        return super.read().also { if (it >= 0) remaining-- }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (remaining <= 0) return -1
        // Caps the request at remaining; for example, remaining 10 with len 4096 asks for only 10
        // bytes.
        val read = super.read(b, off, minOf(len.toLong(), remaining).toInt())
        if (read > 0) remaining -= read
        return read
    }
}
