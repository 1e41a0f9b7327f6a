/*
 * Reads chunk data from the wrapped stream, while chunk size lines and trailing lines come from
 * chunkState.payload. State lives in chunkRemaining and finished. A new size line is read only
 * after the previous chunk is used up. A zero size ends the body for good.
 */
package app.dodo.dalnetro.geo

import app.network.BackgroundWorkDispatcher
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream

/** Decodes a chunked body: hex size lines, chunk data, and the trailing lines after the last chunk. */
class ChunkedInputStream(
    private val stream: BufferedInputStream,
    private val chunkState: BackgroundWorkDispatcher,
) : InputStream() {
    private var chunkRemaining = 0L
    private var finished = false

    override fun read(): Int {
        val one = ByteArray(1)
        // The mask maps bytes 0x80 to 0xff to 128 to 255, so a data byte can never be confused
        // with the -1 end marker.
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (finished) return -1
        if (chunkRemaining <= 0L) {
            val line = GeoDataParser.readHeaderLine(chunkState.payload as BufferedInputStream)
            // A size line that doesn't parse or gives a negative value fails with
            // IOException("chunk").
            val size = k3.u.X(16, k3.n_2.C0(k3.n_2.z0(line, ';', line)).toString())
                ?: throw IOException("chunk")
            if (size < 0L) throw IOException("chunk")
            if (size == 0L) {
                // Lines are read until an empty one, and then finished makes every later read
                // return -1 without touching either stream.
                while (GeoDataParser.readHeaderLine(chunkState.payload as BufferedInputStream).isNotEmpty()) {
                }
                finished = true
                return -1
            }
            chunkRemaining = size
        }
        // A read never crosses the current chunk: a request for 4096 bytes with 10 left in the
        // chunk reads at most 10.
        val read = stream.read(buffer, offset, length.toLong().coerceAtMost(chunkRemaining).toInt())
        if (read < 0) throw IOException("truncated")
        chunkRemaining -= read.toLong()
        // chunkState.call runs once each time a chunk is fully consumed, before the next size line
        // is read.
        if (chunkRemaining == 0L) chunkState.call()
        return read
    }
}
