/*
 * Canonicalizes http/https URLs by splitting them with a regex into scheme, authority, path and
 * query, then rebuilding them with the scheme and host passed through UrlParts.normalize. Input
 * that does not match is returned only trimmed.
 */
package app.subscription

public object UrlNormalizer {
	public val urlPattern =
		Regex("""(https?)://([^/?#]*)([^?#]*)(?:\?([^#]*))?(?:#.*)?""")
	public val hostPattern = Regex("""([A-Za-z0-9.-]+)(:[0-9]+)?""")
	public val ipv6HostPattern = Regex("""(\[[0-9A-Fa-f:.]+\])(:[0-9]+)?""")

	// Normalizes scheme and host, drops the fragment and the "raw"/"reconnectgrant" query parameters.
	public fun normalize(raw: String): String {
		val trimmed = raw.trimJsonWhitespace()
		val match = urlPattern.matchEntire(trimmed) ?: return trimmed

		val scheme = UrlParts.normalize(match.groupValues[1])
		val hostPort = match.groupValues[2]
		// A plain hostname is tried first, then a bracketed IPv6 literal; any authority matching
		// neither is kept verbatim.
		val hostMatch = hostPattern.matchEntire(hostPort) ?: ipv6HostPattern.matchEntire(hostPort)
		val normalizedHost =
			if (hostMatch != null) {
				val host = UrlParts.normalize(hostMatch.groupValues[1])
				val port = hostMatch.groups[2]?.value ?: ""
				host + port
			} else {
				hostPort
			}
		val path = match.groupValues[3]
		val queryGroup = match.groups[4]

		if (queryGroup != null) {
			val query = queryGroup.value
			val filteredParams =
				query
					.split('&')
					.filter { param ->
						val name = param.indexOf('=').let { if (it == -1) param else param.substring(0, it) }
						val decodedName =
							try {
								UrlParts.normalize(UrlCodec.percentDecode(name, false))
							} catch (_: IllegalArgumentException) {
								null
							}
						decodedName != "raw" && decodedName != "reconnectgrant"
					}
			// For example, "?raw=1&a=2" becomes "?a=2", and "?raw=1" leaves no "?" at all.
			val remainingQuery = if (filteredParams.isEmpty()) "" else "?" + filteredParams.joinToString("&")
			return "$scheme://$normalizedHost$path$remainingQuery"
		} else {
			return "$scheme://$normalizedHost$path"
		}
	}
}
