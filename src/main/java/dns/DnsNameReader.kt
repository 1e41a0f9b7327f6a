/*
 * Decodes one domain name from a DNS message, starting at offset and following compression
 * pointers, and moves offset past the name's encoding in the outer stream. readUint16 gives
 * bounds-checked big-endian reads. Calls to DnsResponseParser.fail() never return normally,
 * because readName ends with that call and no return.
 */
package dns

import app.dodo.dalnetro.geo.DnsResponseParser

/** Читает доменные имена из DNS-сообщения с учётом сжатия указателями. */
class DnsNameReader(@JvmField var offset: Int, @JvmField val data: ByteArray) {
    constructor(data: ByteArray) : this(0, data)

    fun byteAt(index: Int): Int = data[index].toInt() and 0xFF
    fun readUint16(index: Int): Int {
        // Big-endian read: bytes 0x01 0xBB give 443.
        if (index < 0 || index + 2 > data.size) DnsResponseParser.fail()
        return (byteAt(index) shl 8) or byteAt(index + 1)
    }

    fun readName(): String {
        var cursor = offset
        var returnOffset: Int? = null
        val labels = ArrayList<String>()
        val visitedOffsets = HashSet<Int>()
        var nameLength = 0
        // Повторный переход по уже посещённому смещению означает цикл указателей.
        while (cursor < data.size && visitedOffsets.add(cursor) && visitedOffsets.size <= 128) {
            val length = byteAt(cursor++)
            when {
                length == 0 -> {
                    // When a pointer was followed, parsing resumes after the first pointer's two
                    // bytes, not after the jumped-to data.
                    offset = returnOffset ?: cursor
                    return labels.joinToString(".").lowercase()
                }
                (length and 0xC0) == 0xC0 -> {
                    if (cursor >= data.size) DnsResponseParser.fail()
                    // The low 14 bits form an absolute position: bytes C0 0C jump to position 12.
                    val pointer = ((length and 0x3F) shl 8) or byteAt(cursor++)
                    if (returnOffset == null) returnOffset = cursor
                    cursor = pointer
                }
                length <= 63 && cursor + length <= data.size -> {
                    val labelBytes = data.copyOfRange(cursor, cursor + length)
                    // Only bytes 0x21..0x7E other than the dot 0x2E pass, so spaces, control bytes
                    // and non-ASCII bytes fail the name.
                    for (ch in labelBytes) when (val code = ch.toInt() and 0xFF) {
                        in 0x21..0x7E -> if (code == 0x2E) DnsResponseParser.fail()
                        else -> DnsResponseParser.fail()
                    }
                    cursor += length
                    // Each label counts its length plus one length byte, so www and example add 4
                    // + 8 = 12.
                    nameLength += length + 1
                    if (nameLength > 254) DnsResponseParser.fail()
                    labels.add(String(labelBytes, Charsets.UTF_8))
                }
                else -> DnsResponseParser.fail()
            }
        }
        DnsResponseParser.fail()
    }
}
