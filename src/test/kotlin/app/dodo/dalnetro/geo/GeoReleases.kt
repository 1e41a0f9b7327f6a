/*
 * Geodata release files for the tests: a geoip.dat and geosite.dat in the protobuf form the
 * parser reads, served by a LocalServer with their .sha256sum files.
 */
package app.dodo.dalnetro.geo

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

object GeoReleases {
    private fun varint(value: Int, out: ByteArrayOutputStream) {
        var n = value
        while (n >= 0x80) { out.write((n and 0x7f) or 0x80); n = n ushr 7 }
        out.write(n)
    }
    private fun field(number: Int, payload: ByteArray): ByteArray = ByteArrayOutputStream().also {
        varint((number shl 3) or 2, it); varint(payload.size, it); it.write(payload)
    }.toByteArray()
    private fun number(number: Int, value: Int): ByteArray = ByteArrayOutputStream().also { varint(number shl 3, it); varint(value, it) }.toByteArray()

    fun geoip(code: String): ByteArray = field(1, field(1, code.toByteArray()) + field(2, field(1, byteArrayOf(10, 0, 0, 0)) + number(2, 8)))
    fun geosite(code: String, domain: String): ByteArray =
        field(1, field(1, code.toByteArray()) + field(2, number(1, 2) + field(2, domain.toByteArray())))

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Serves a release whose geosite names [domain]; returns its generation id. */
    fun serve(server: LocalServer, domain: String, geositeHash: String? = null): String {
        val ip = geoip("private")
        val site = geosite("private", domain)
        server.routes["/geoip.dat"] = 200 to ip
        server.routes["/geosite.dat"] = 200 to site
        server.routes["/geoip.dat.sha256sum"] = 200 to (sha256(ip) + "  geoip.dat\n").toByteArray()
        server.routes["/geosite.dat.sha256sum"] = 200 to ((geositeHash ?: sha256(site)) + "  geosite.dat\n").toByteArray()
        return sha256(ip) + "-" + (geositeHash ?: sha256(site))
    }
}
