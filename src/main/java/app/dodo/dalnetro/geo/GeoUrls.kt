/*
 * Screens download URLs and resolved addresses: parseSafeUrl returns the parsed Url only for HTTPS
 * to a named host on port 443, else null, and isPublicAddress checks each resolved address.
 */
package app.dodo.dalnetro.geo

import app.routing.Url
import app.subscription.EndpointValidator
import app.subscription.UrlUtils
import app.subscription.toUtf8Bytes
import keys.UriParser
import java.net.InetAddress

object GeoUrls
{
    fun isPublicAddress(address: InetAddress): Boolean {
        // Masking with 255 turns a signed byte such as -64 into 192 before the public check.
        val ip = address.address.map { it.toInt() and 255 }
        return EndpointValidator.isPublic(ip.toIntArray())
    }

    fun parseSafeUrl(raw: String): Url?
    {
        if (raw.isEmpty() || raw.toUtf8Bytes().size > 4096 || rejectedUrlPattern.containsMatchIn(raw)) return null

        val rc = UriParser.parseUriOrNull(raw) ?: return null
        val hostname = rc.host

        if (rc.scheme != "https" || rc.userInfo.count() > 0 || rc.hasFragment() || rc.hasPort() && rc.getPort() != 443 ||
            hostname.count() > 253 || !hostname.contains('.') || hostname.endsWith(".")) return null

        val hostname2 = UrlUtils.normalizeHost(hostname)
        // A host that parses as an IP literal is refused, so only names pass.
        if (EndpointValidator.parseAddress(hostname2) != null) return null

        if (hostname2.split(*charArrayOf()).any { !labelPattern.matches(it) }) return null

        // An all-digit last label, or a host equal to or under a blocked name such as local, is
        // refused.
        return if (numericPattern.matches(hostname2.split(*charArrayOf()).last()) || blockedHosts.any { hostname2 == it || hostname2.endsWith(".$it") }) null else rc
    }

    val rejectedUrlPattern = Regex("")
    val labelPattern = Regex("")
    val numericPattern = Regex("^[0-9]+$")
    val blockedHosts = listOf("localhost", "local", "", "home", "internal", "test", "invalid", "onion")
}
