/*
 * Decodes protobuf-style wire data (varints, tags, fixed-width and length-delimited fields, and
 * UTF-8 strings) and also offers a bit-level reader. A reader is a window from pos up to limit
 * over a shared byte array. slice and readLengthDelimited return child readers over the same array
 * and move the parent past those bytes, so nested messages are read in place. mode picks the error
 * style, and the one-argument constructor makes a mode 3 bit reader in which limit counts the bits
 * already used in the current byte.
 */
package app.tasks

import app.dodo.dalnetro.geo.ProviderGeoException
import app.dodo.dalnetro.geo.throwInvalidData
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Reads varint-encoded fields from [data] between [pos] and [limit].
 * Mode 1 fails with [ProviderGeoException], the other modes through [throwInvalidData].
 * Mode 3 reads single bits; there [limit] holds the bit offset within the current byte.
 */
class WireReader(val data: ByteArray, var pos: Int, var limit: Int, val mode: Int) {

    /**
     * The bit reader starts at byte 0, bit 0.
     */
    constructor(data: ByteArray) : this(data, 0, 0, 3)

    // The names GeoDataParser reads a message with: the read position and a bounded child reader.
    val position: Int get() = pos
    fun limitedLengthDelimited(): WireReader = readLengthDelimited()

    /**
     * This is only meaningful in bit mode. For example, a 4-byte array with pos 1 and limit 3
     * gives 3*8-3 = 21 unread bits.
     */
    fun remainingBits(): Int = (data.size - pos) * 8 - limit

    fun readTag(): Long {
        val key = readVarint()
        val field = key shr 3
        val wire = key and 7L
        // The low 3 bits are the wire type and the rest is the field number, so key 0x1A gives
        // field 3, wire 2. Field 0, fields above 2^29-1 and wire types 3, 4, 6 and 7 are rejected.
        // The whole key is returned for the caller to split.
        if (field <= 0L || field > 0x1fffffff || wire !in listOf(0L, 1L, 2L, 5L)) throwInvalidData()
        return key
    }

    /**
     * Reads little-endian base-128, 7 bits per byte, while bit 0x80 marks that more bytes follow.
     * For example, bytes 0xAC 0x02 give 0x2C or (2 shl 7) = 300. At most 10 bytes are read.
     */
    fun readVarint(): Long {
        return when (mode) {
            1 -> {
                var result = 0L
                var shift = 0
                do {
                    // The check is against limit, not data.size, so a child reader never reads
                    // past its own window.
                    if (pos >= limit) throw ProviderGeoException("geo_invalid_data")
                    val value = data[pos++].toInt() and 0xff
                    if (shift == 63 && value > 1) throw ProviderGeoException("geo_invalid_data")
                    result = result or ((value and 0x7f).toLong() shl shift)
                    if (value and 0x80 == 0) return result
                    shift += 7
                } while (shift <= 63)
                throw ProviderGeoException("geo_invalid_data")
            }
            else -> {
                var result = 0L
                var shift = 0
                while (shift <= 63) {
                    if (pos >= limit) throwInvalidData()
                    val value = data[pos++].toInt() and 0xff
                    // The tenth byte lands at shift 63, where only its lowest bit fits in a Long,
                    // so any larger byte would overflow and is rejected.
                    if (shift == 63 && value > 1) throwInvalidData()
                    result = result or ((value and 0x7f).toLong() shl shift)
                    if (value and 0x80 == 0) return result
                    shift += 7
                }
                throwInvalidData()
            }
        }
    }

    /**
     * tag here is the wire type, not the full key. Type 0 skips a varint, 1 skips 8 bytes, 5 skips
     * 4 bytes, and 2 skips a length-prefixed block.
     */
    fun skipField(tag: Int) {
        when (mode) {
            1 -> when (tag) {
                0 -> readVarint()
                // slice does the bounds check and the reader it returns is discarded, so only the
                // position move matters.
                1 -> slice(8)
                2 -> slice(readVarint().let { if (it < 0 || it > Int.MAX_VALUE) -1 else it.toInt() })
                5 -> slice(4)
                else -> throw ProviderGeoException("geo_invalid_data")
            }
            else -> when (tag) {
                0 -> readVarint()
                1 -> {
                    if (8 > limit - pos) throwInvalidData()
                    pos += 8
                }
                2 -> readLengthDelimited()
                5 -> {
                    if (4 > limit - pos) throwInvalidData()
                    pos += 4
                }
                else -> throwInvalidData()
            }
        }
    }

    fun slice(byteLength: Int): WireReader {
        if (byteLength < 0 || byteLength > limit - pos) throw ProviderGeoException("geo_invalid_data")
        // The child is always mode 1, and the parent is advanced past its bytes before the child
        // is used.
        return WireReader(data, pos, pos + byteLength, 1).also { pos += byteLength }
    }

    /**
     * Reads bits most-significant first. It first finishes the partly used byte, then takes whole
     * bytes, then takes the leading bits of the next byte. For example, with limit 5, reading 6
     * bits takes the last 3 bits of the current byte, moves to the next byte, and then takes its
     * top 3 bits, which leaves limit at 3.
     */
    fun readBits(bitLength: Int): Int {
        if (bitLength <= 0 || bitLength > 32 || bitLength > remainingBits()) throw IllegalArgumentException(bitLength.toString())
        var count = bitLength; var result = 0
        if (limit > 0) {
            val available = 8 - limit; val step = minOf(count, available)
            // With limit 2 and step 3, available is 6, and the mask 7 shl 3 = 0x38 picks bits just
            // below the used ones before shifting them down by 3.
            result = (data[pos].toInt() and ((0xff shr (8 - step)) shl (available - step))) shr (available - step)
            count -= step; limit += step
            if (limit == 8) { limit = 0; pos++ }
        }
        if (count > 0) {
            while (count >= 8) { result = (result shl 8) or (data[pos++].toInt() and 0xff); count -= 8 }
            if (count > 0) {
                val keep = 8 - count
                result = (result shl count) or ((data[pos].toInt() and ((0xff shr keep) shl keep)) shr keep)
                limit += count
            }
        }
        return result
    }

    fun readLengthDelimited(): WireReader {
        val length = readVarint()
        // length is checked as a Long before toInt, so oversized values, and varints past 2^63
        // that read as negative, fail instead of wrapping.
        if (length < 0 || length > limit - pos) throwInvalidData()
        return WireReader(data, pos, pos + length.toInt(), 2).also { pos += length.toInt() }
    }

    fun readString(maxBytes: Int): String {
        val child = readLengthDelimited()
        // The cap counts encoded bytes, not characters. The child reader only supplies bounds, and
        // decoding wraps the shared array directly.
        if (child.limit - child.pos > maxBytes) throwInvalidData()
        // With REPORT, malformed UTF-8 throws instead of being replaced, and any failure becomes
        // utf8_invalid. The parent has already moved past the string by then.
        val decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(data, child.pos, child.limit - child.pos)).toString()
        } catch (e: Exception) { throw ProviderGeoException("utf8_invalid") }
    }
}
