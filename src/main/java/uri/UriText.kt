/*
 * Text → app.routing.Url: the RFC 3986 (appendix B) split of a URI reference, with the authority cut
 * into user info, host (IPv6 without brackets) and port. toUri gives null when the scheme or the
 * port is malformed, or an IPv6 host lacks its closing bracket. normalizePath removes dot segments
 * (RFC 3986 5.2.4). Written from the callers in app.routing.Url.
 */
package uri

import app.routing.Url

private val URI_PATTERN = Regex("^(?:([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?$", RegexOption.DOT_MATCHES_ALL)
private val SCHEME_PATTERN = Regex("^[A-Za-z][A-Za-z0-9+.-]*$")

fun String.toUri(): Url? {
    val match = URI_PATTERN.matchEntire(this) ?: return null
    val scheme = match.groups[1]?.value ?: ""
    if (scheme.isNotEmpty() && !SCHEME_PATTERN.matches(scheme)) return null
    val hasAuthority = match.groups[2] != null
    val authority = match.groups[3]?.value ?: ""
    val at = authority.lastIndexOf('@')
    val userInfo = if (at >= 0) authority.substring(0, at) else ""
    val hostPort = authority.substring(at + 1)
    var host = hostPort
    var portText: String? = null
    if (hostPort.startsWith("[")) {
        val end = hostPort.indexOf(']')
        if (end < 0) return null
        host = hostPort.substring(1, end)
        val rest = hostPort.substring(end + 1)
        if (rest.isNotEmpty()) {
            if (!rest.startsWith(":")) return null
            portText = rest.substring(1)
        }
    } else {
        val colon = hostPort.lastIndexOf(':')
        if (colon >= 0) {
            host = hostPort.substring(0, colon)
            portText = hostPort.substring(colon + 1)
        }
    }
    val port = when {
        portText.isNullOrEmpty() -> null
        portText.all { it in '0'..'9' } && portText.length <= 5 -> portText.toInt().takeIf { it <= 65535 } ?: return null
        else -> return null
    }
    return Url(
        scheme = scheme.lowercase(),
        hasAuthority = hasAuthority,
        userInfo = userInfo,
        host = host.lowercase(),
        port = port,
        path = match.groups[4]?.value ?: "",
        query = match.groups[5]?.value,
        fragment = match.groups[6]?.value,
    )
}

fun String.normalizePath(): String {
    val output = ArrayList<String>()
    val segments = split('/')
    for ((index, segment) in segments.withIndex()) {
        when (segment) {
            "." -> if (index == segments.size - 1) output.add("")
            ".." -> {
                if (output.size > 1) output.removeAt(output.size - 1)
                if (index == segments.size - 1) output.add("")
            }
            else -> output.add(segment)
        }
    }
    return output.joinToString("/")
}
