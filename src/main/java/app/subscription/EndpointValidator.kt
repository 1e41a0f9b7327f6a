/*
 * Whether an address may be fetched from: ProfileMigrator.fetchResponse and GeoUrls.isPublicAddress
 * check every resolved address with isPublic (the octets as 0..255 ints, 4 for IPv4, 16 for IPv6).
 * Written from those callers: loopback, private, link-local, shared, multicast and reserved ranges
 * are not public.
 */
package app.subscription

object EndpointValidator {
    @JvmStatic
    fun isPublic(ip: IntArray): Boolean = when (ip.size) {
        4 -> isPublicV4(ip)
        16 -> {
            val mapped = (0 until 10).all { ip[it] == 0 } && ip[10] == 0xff && ip[11] == 0xff
            when {
                mapped -> isPublicV4(ip.copyOfRange(12, 16))
                ip.all { it == 0 } || (ip.take(15).all { it == 0 } && ip[15] == 1) -> false
                ip[0] and 0xfe == 0xfc -> false // fc00::/7 unique local
                ip[0] == 0xfe && ip[1] and 0xc0 == 0x80 -> false // fe80::/10 link-local
                ip[0] == 0xff -> false // multicast
                else -> true
            }
        }
        else -> false
    }

    private fun isPublicV4(ip: IntArray): Boolean {
        val (a, b) = ip
        return !(a == 0 || a == 10 || a == 127 || a >= 224 ||
            (a == 100 && b in 64..127) || (a == 169 && b == 254) || (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) || (a == 192 && b == 0 && ip[2] == 0) || (a == 198 && b in 18..19))
    }

    /**
     * An https address a subscription may be fetched from (ShareLinkParser.classify): its URI when
     * it parses with a host and no user info, else null.
     */
    @JvmStatic
    fun parse(url: String): java.net.URI? {
        val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return null
        return uri.takeIf { it.scheme.equals("https", ignoreCase = true) && !it.host.isNullOrEmpty() && it.rawUserInfo == null }
    }
}
