/*
 * Checks a raw DNS response against the raw query that produced it, then pulls out the IPv4 or
 * IPv6 addresses for the queried name. Two DnsNameReader cursors compare the header and question
 * field by field. Every resource record is then walked in order: answer-section CNAMEs are
 * collected into a map, and matching A or AAAA records become owner and address pairs. The CNAME
 * chain starting at the query name decides which addresses are returned, and any inconsistency
 * throws GeoException through fail().
 */
package app.dodo.dalnetro.geo

import dns.DnsNameReader
import app.dodo.dalnetro.geo.ProviderGeoException as GeoException
import java.security.SecureRandom

object DnsResponseParser {
    val random = SecureRandom()

    // Validates a DNS response against its query and returns the addresses of the queried name,
    // following CNAME records from the answer section.
    fun parseRecords(rawQuery: ByteArray, rawResponse: ByteArray): List<String> {
        val queryReader = DnsNameReader(rawQuery)
        val responseReader = DnsNameReader(rawResponse)
        // A query needs the 12-byte header, at least a one-byte root name and 4 bytes of type and
        // class, so 17 bytes is the smallest accepted.
        if (rawQuery.size < 17 || rawResponse.size < 12 || rawResponse.size > 65_535) fail()
        // Requires matching IDs and the QR bit set. Mask 0x7a requires a zero opcode and a clear
        // TC bit, the low nibble of byte 3 (RCODE) must be zero, and QDCOUNT must be exactly 1.
        if (queryReader.readUint16(0) != responseReader.readUint16(0) || (responseReader.byteAt(2) and 0x80) == 0 ||
            (responseReader.byteAt(2) and 0x7a) != 0 || (responseReader.byteAt(3) and 0x0f) != 0 ||
            responseReader.readUint16(4) != 1
        ) fail()
        val counts = intArrayOf(
            responseReader.readUint16(6), responseReader.readUint16(8), responseReader.readUint16(10),
        )
        // counts holds the answer, authority and additional counts. Answers are capped at 64 and
        // all records together at 256.
        if (counts[0] > 64 || counts.sum() > 256) fail()

        queryReader.offset = 12
        responseReader.offset = 12
        val queryName = queryReader.readName()
        // The response must echo the question exactly, with the same name, type and class, and the
        // query must end right after its question.
        if (queryName != responseReader.readName() ||
            queryReader.offset + 4 != rawQuery.size ||
            queryReader.readUint16(queryReader.offset) != responseReader.readUint16(responseReader.offset) ||
            queryReader.readUint16(queryReader.offset + 2) != responseReader.readUint16(responseReader.offset + 2)
        ) fail()
        val qtype = queryReader.readUint16(queryReader.offset)
        // Skips QTYPE and QCLASS so the offset lands on the first record.
        responseReader.offset += 4

        val cnames = mutableMapOf<String, String>()
        val addresses = mutableListOf<Pair<String, String>>()
        for (section in counts.indices) repeat(counts[section]) {
            val owner = responseReader.readName()
            val type = responseReader.readUint16(responseReader.offset)
            val recordClass = responseReader.readUint16(responseReader.offset + 2)
            // The record layout is type, class, a 4-byte TTL that is skipped, then RDLENGTH at
            // offset+8, so after the 10-byte jump the offset sits on RDATA.
            val length = responseReader.readUint16(responseReader.offset + 8)
            responseReader.offset += 10
            val end = responseReader.offset + length
            if (end > rawResponse.size) fail()
            // Only answer-section IN records are used. Every other record is skipped by jumping to
            // end.
            if (section == 0 && recordClass == 1) when {
                type == 5 -> {
                    val target = responseReader.readName()
                    // A CNAME's RDATA must be exactly its target name, and a repeated owner must
                    // name the same target.
                    if (responseReader.offset != end || cnames.containsKey(owner) && cnames[owner] != target) fail()
                    cnames[owner] = target
                }
                type == qtype && (qtype == 1 || qtype == 28) -> {
                    // A records must be 4 bytes long and AAAA records 16.
                    if (length != if (qtype == 1) 4 else 16) fail()
                    val bytes = IntArray(length) { rawResponse[responseReader.offset + it].toInt() and 0xff }
                    addresses += owner to IpAddressUtils.formatAddress(bytes)
                }
            }
            responseReader.offset = end
        }
        // Bytes left over after the last counted record reject the response.
        if (responseReader.offset != rawResponse.size) fail()
        // A name that owns both a CNAME and an address record is treated as inconsistent.
        if (addresses.isNotEmpty() && addresses.any { it.first in cnames }) fail()

        val aliases = mutableSetOf<String>()
        var target = queryName
        while (cnames.containsKey(target)) {
            // The chain is followed for at most 8 hops, and revisiting a name means a loop. For
            // example, query a with a→b and b→c returns only the addresses owned by c.
            if (aliases.size >= 8 || !aliases.add(target)) fail()
            target = cnames[target]!!
        }
        // Duplicates collapse after normalization in first-seen order, and more than 16 distinct
        // addresses fail.
        return addresses.filter { it.first == target }
            .mapTo(linkedSetOf()) { IpAddressUtils.normalizeAddress(it.second) }
            .also { if (it.size > 16) fail() }.toList()
    }

    fun fail(): Nothing = throw GeoException("dns")
}
