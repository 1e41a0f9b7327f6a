/*
 * Text forms of the addresses DnsResponseParser reads from A and AAAA records: formatAddress turns
 * 4 or 16 record bytes into dotted-quad or IPv6 text, normalizeAddress gives one spelling per
 * address so duplicates collapse.
 */
package app.dodo.dalnetro.geo

import java.net.InetAddress
import java.util.Locale

object IpAddressUtils {
    fun formatAddress(bytes: IntArray): String =
        InetAddress.getByAddress(ByteArray(bytes.size) { bytes[it].toByte() }).hostAddress!!

    fun normalizeAddress(address: String): String {
        // Only literals reach here, so getByName parses without a lookup.
        val parsed = runCatching { InetAddress.getByName(address) }.getOrNull()
        return (parsed?.hostAddress ?: address).lowercase(Locale.ROOT)
    }
}
