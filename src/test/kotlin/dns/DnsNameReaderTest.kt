package dns

import app.dodo.dalnetro.geo.DnsResponseParser
import app.dodo.dalnetro.geo.ProviderGeoException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayOutputStream

class DnsNameReaderTest {
    private fun ByteArrayOutputStream.u16(v: Int) = apply { write(v shr 8); write(v and 0xff) }
    private fun ByteArrayOutputStream.name(vararg labels: String) = apply {
        labels.forEach { write(it.length); write(it.toByteArray()) }
        write(0)
    }

    private fun query(): ByteArray = ByteArrayOutputStream().u16(0x1234).u16(0x0100).u16(1).u16(0).u16(0).u16(0)
        .name("www", "Example", "com").u16(1).u16(1).toByteArray()

    /** www.example.com CNAME edge.example.com (compressed), edge.example.com A 93.184.216.34 */
    private fun response(): ByteArray {
        val out = ByteArrayOutputStream().u16(0x1234).u16(0x8180).u16(1).u16(2).u16(0).u16(0)
            .name("www", "example", "com").u16(1).u16(1)
        out.u16(0xC00C).u16(5).u16(1).u16(0).u16(60)
        out.u16(7) // RDLENGTH: 4 "edge" + pointer
        val target = out.size()
        out.write(4); out.write("edge".toByteArray()); out.u16(0xC010) // "example.com" at offset 16
        out.u16(0xC000 or target).u16(1).u16(1).u16(0).u16(60).u16(4)
        listOf(93, 184, 216, 34).forEach { out.write(it) }
        return out.toByteArray()
    }

    @Test
    fun readsCompressedNameAndResumesAfterPointer() {
        val data = response()
        val reader = DnsNameReader(data)
        reader.offset = 12
        assertEquals("www.example.com", reader.readName())
        assertEquals(29, reader.offset)
        // the CNAME target: a label, then a pointer into the question
        reader.offset = 45
        assertEquals("edge.example.com", reader.readName())
        assertEquals(52, reader.offset)
        assertEquals(443, DnsNameReader(byteArrayOf(0x01, 0xBB.toByte())).readUint16(0))
    }

    @Test
    fun responseFollowsCnameToAddresses() {
        assertEquals(listOf("93.184.216.34"), DnsResponseParser.parseRecords(query(), response()))
    }

    @Test
    fun malformedNamesFail() {
        // pointer to itself
        val loop = ByteArray(14).also { it[12] = 0xC0.toByte(); it[13] = 12 }
        assertThrows(ProviderGeoException::class.java) { DnsNameReader(12, loop).readName() }
        // label running past the end
        assertThrows(ProviderGeoException::class.java) { DnsNameReader(0, byteArrayOf(5, 'a'.code.toByte())).readName() }
        // a dot or a space inside a label
        assertThrows(ProviderGeoException::class.java) { DnsNameReader(0, byteArrayOf(3, 'a'.code.toByte(), '.'.code.toByte(), 'b'.code.toByte(), 0)).readName() }
        assertThrows(ProviderGeoException::class.java) { DnsNameReader(0, byteArrayOf(1, ' '.code.toByte(), 0)).readName() }
        assertThrows(ProviderGeoException::class.java) { DnsNameReader(0, byteArrayOf(1)).readUint16(0) }
        // a response with another id
        val other = response().also { it[1] = 0x35 }
        assertThrows(ProviderGeoException::class.java) { DnsResponseParser.parseRecords(query(), other) }
    }
}
