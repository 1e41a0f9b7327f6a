/*
 * Validates a loosely keyed DNS settings map and turns it into a StateSnapshot. normalize maps
 * each input key case-insensitively to a canonical name through keyAliases and checks every value:
 * a full DNS object, hosts maps, geo download URLs and the simple Remote/Domestic provider fields.
 * It throws InvalidArgumentException on anything malformed or conflicting. buildConfig runs
 * normalize first, then returns one of three shapes: the caller's DNS object with hosts merged in,
 * a hosts-only object, or a two-server list built from the simple fields. The helpers isIpAddress,
 * isValidDomain, parseDohUrl and normalizeHosts back every check.
 */
package app.routing

import app.geo.install.ComposeUtils
import uri.toUri

internal object DnsConfigs {

    /**
     * Keys are looked up by their lowercased form, so input casing is ignored. Keys missing from
     * this map are skipped without error. Two input keys that differ only in case map to the same
     * canonical key and throw.
     */
    val keyAliases = linkedMapOf(
        "remotednstype" to "RemoteDNSType",
        "remotednsdomain" to "RemoteDNSDomain",
        "remotednsip" to "RemoteDNSIP",
        "domesticdnstype" to "DomesticDNSType",
        "domesticdnsdomain" to "DomesticDNSDomain",
        "domesticdnsip" to "DomesticDNSIP",
        "dnshosts" to "DnsHosts",
        "dns" to "DNS",
        "geoipurl" to "Geoipurl",
        "geositeurl" to "Geositeurl",
        "fakedns" to "FakeDNS",
        "remotedns" to "RemoteDns",
        "domesticdns" to "DomesticDns",
    )

    /**
     * If any of these keys is present, buildConfig takes the server-list branch. normalize rejects
     * them when a full DNS object is also given.
     */
    val dnsKeys = listOf(
        "RemoteDNSType",
        "RemoteDNSDomain",
        "RemoteDNSIP",
        "DomesticDNSType",
        "DomesticDNSDomain",
        "DomesticDNSIP",
    )

    /**
     * Matches one hostname label made of alphanumerics and inner hyphens, with no hyphen at either
     * end; the label length is checked separately.
     */
    val labelPattern = Regex("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?")

    /**
     * These are the only keys accepted at the top level of a user-supplied DNS object.
     */
    val serverKeys = setOf(
        "servers", "hosts", "queryStrategy", "clientIp", "disableCache",
        "disableFallback", "disableFallbackIfMatch", "useSystemHosts",
    )

    /**
     * These are the only keys accepted inside each server object in the servers list.
     */
    val serverObjectKeys = setOf(
        "address", "port", "domains", "expectIPs", "expectedIPs",
        "skipFallback", "queryStrategy",
    )

    /**
     * Every validation failure raises this same error key, so callers cannot tell which field was
     * rejected.
     */
    fun throwInvalidDns(): Nothing =
        throw InvalidArgumentException("provider_dns_invalid")

    fun isIpAddress(value: String): Boolean {
        // Zone suffixes ('%') and prefix lengths ('/') are rejected before parsing. Any colon
        // sends the value to the IPv6 parser; otherwise the whole string goes to the IPv4 check.
        if ('%' in value || '/' in value) return false
        if (':' in value) {
            return isIpv6(value)
        }
        return UriUtil.isIpv4(0, value.length, value)
    }

    fun isValidDomain(value: String): Boolean {
        // The 253 limit is checked before the trailing dot is dropped. An empty string, or one
        // like "a..b", produces an empty label and fails.
        if (value.length > 253) return false
        val trimmed = if (value.endsWith(".")) value.dropLast(1) else value
        val labels = trimmed.split('.')
        return labels.all { label ->
            label.isNotEmpty()
                    && label.length <= 63
                    && labelPattern.matches(label)
        }
    }

    /**
     * Flags C0 controls, DEL and Unicode spaces. U+0085 is exempt from the space test.
     */
    fun String.hasInvalidChars(): Boolean = any { char ->
        char <= '\u001F' || char == '\u007F'
                || (char != '\u0085' && UriUtil.isUnicodeSpace(char))
    }

    fun parseDohUrl(value: String): Url? {
        // Returns null instead of throwing, so each caller decides which error to raise. A URL
        // passes only if it uses https, has a host and no user info or fragment, gives any
        // explicit port within 1..65535, and has a host that is an IP or a valid domain.
        if (value.length > 2048 || value.hasInvalidChars()) return null
        val url = value.toUri() ?: return null
        val port = url.port
        val host = url.host
        if (url.scheme != "https" || host.isEmpty()
            || url.userInfo.isNotEmpty() || url.hasFragment
            || (port != null && port !in 1..65535)
            || (!isIpAddress(host) && !isValidDomain(host))
        ) return null
        return url
    }

    private fun isIpv6(value: String): Boolean {
        // Counts bytes rather than groups: each hextet adds 2, an IPv4 tail adds 4, and a complete
        // address totals 16. For "::1", the leading pair records compress=0, and "1" adds 2 at the
        // end. Compression then fills groups up to 16, so the check passes.
        val length = value.length
        var index = 0
        if (value.firstOrNull() == ':') {
            // A leading colon is valid only as part of "::". index stays at 1, so the second colon
            // is read as an empty group and records the compression.
            if (length <= 1 || value[1] != ':') return false
            index = 1
        }
        var groups = 0
        var hextet = 0
        // Byte offset where "::" appeared; -1 means no compression has been seen.
        var compress = -1
        // Start of the current group; an embedded IPv4 tail is validated from here
        var groupStart = index
        loop@ while (index < length) {
            val char = value[index++]
            if (UriUtil.hexDigitValue(char) >= 0) {
                hextet++
                if (hextet > 4) return false
            } else when (char) {
                ':' -> {
                    when {
                        // A colon reached with no digits in the current group means "::". A second
                        // "::" fails.
                        hextet == 0 -> {
                            if (compress >= 0) return false
                            compress = groups
                        }

                        // A colon that ends the string after a group, as in "1:", is invalid.
                        index == length -> return false
                        else -> {
                            groups += 2
                            if (groups > 16) return false
                            hextet = 0
                        }
                    }
                    groupStart = index
                }

                '.' -> {
                    // The IPv4 check starts at groupStart, so it includes the digits already
                    // counted as a hextet. Resetting hextet keeps those digits from adding another
                    // 2 bytes.
                    groups += 4
                    if (groups > 16 || !UriUtil.isIpv4(groupStart, length, value)) return false
                    hextet = 0
                    // The IPv4 tail ends the address
                    break@loop
                }

                else -> return false
            }
        }
        // Closes the last group when the string ends on digits.
        if (hextet > 0) {
            groups += 2
            if (groups > 16) return false
        }
        if (compress >= 0) {
            // If the explicit groups already total 16 bytes, "::" would stand for nothing, so the
            // address is rejected.
            if (groups == 16) return false
            groups = 16
        }
        return groups == 16
    }

    fun normalizeHosts(value: Any?): LinkedHashMap<String, Any> {
        // Accepts at most 512 entries and returns a new map in input order. Keys keep their
        // original text; values are either a single IP or domain string, or a list of 1 to 16 IP
        // strings copied into a new list.
        if (value !is Map<*, *> || value.size > 512) throwInvalidDns()
        val hosts = LinkedHashMap<String, Any>()
        for ((key, rawValue) in value) {
            val host = key as? String ?: throwInvalidDns()
            if (host.length > 4096 || host.hasInvalidChars() || host.startsWith("geosite:")) {
                throwInvalidDns()
            }
            // The domain: or full: prefix is removed only for the check below; the stored key
            // keeps it.
            val patternText = Regex("^(?:domain:|full:)").replace(host, "")
            // regexp: keys get no check beyond the length and character tests above.
            val isValidKey = host.startsWith("regexp:")
                    || isValidDomain(patternText) || isIpAddress(patternText)
            if (!isValidKey) throwInvalidDns()
            val destination = when (rawValue) {
                is String -> {
                    if (!isIpAddress(rawValue) && !isValidDomain(rawValue)) throwInvalidDns()
                    rawValue
                }

                is List<*> -> {
                    if (rawValue.isEmpty() || rawValue.size > 16) throwInvalidDns()
                    if (rawValue.any { it !is String || !isIpAddress(it) }) throwInvalidDns()
                    rawValue.mapTo(ArrayList<String>()) { it as String }
                }

                else -> throwInvalidDns()
            }
            hosts[host] = destination
        }
        return hosts
    }

    fun buildConfig(source: LinkedHashMap<String, Any?>): StateSnapshot? {
        // Any invalid input throws from normalize before a result is built.
        val normalized = normalize(source)
        @Suppress("UNCHECKED_CAST")
        val sharedHosts = normalized["DnsHosts"] as Map<String, Any>? ?: emptyMap()
        val hosts = LinkedHashMap<String, Any>(sharedHosts)
        val fakeDns = normalized["FakeDNS"] == true
        val existingDns = normalized["DNS"]
        // A full DNS object takes precedence. Top-level DnsHosts entries are written over its own
        // hosts; normalize has already thrown if a shared key has a different value.
        if (existingDns is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val dns = LinkedHashMap(existingDns as Map<String, Any>)
            @Suppress("UNCHECKED_CAST")
            val dnsHosts = dns["hosts"] as Map<String, Any>? ?: emptyMap()
            val mergedHosts = LinkedHashMap<String, Any>(dnsHosts)
            mergedHosts.putAll(hosts)
            dns["hosts"] = mergedHosts
            return StateSnapshot(dns, emptySet<Int>(), false, fakeDns)
        }
        val hasSimpleProvider = dnsKeys.any { key -> normalized.containsKey(key) }
        if (!hasSimpleProvider) {
            // Returns null when there are no hosts, no FakeDNS and no provider fields.
            if (hosts.isEmpty() && !fakeDns) return null
            val dns = if (hosts.isEmpty()) LinkedHashMap<String, Any>() else linkedMapOf<String, Any>("hosts" to hosts)
            return StateSnapshot(dns, emptySet<Int>(), true, fakeDns)
        }
        val servers = ArrayList<Any>()
        for (prefix in listOf("Remote", "Domestic")) {
            val remote = prefix == "Remote"
            // A missing type defaults to DoH. A missing or empty IP or domain falls back to the
            // built-in default for that side.
            val type = normalized["${prefix}DNSType"] ?: "DoH"
            val address = (normalized["${prefix}DNSIP"] as String?)
                ?.takeIf { it.isNotEmpty() }
                ?: if (remote) "1.1.1.1" else "8.8.8.8"
            val destination = (normalized["${prefix}DNSDomain"] as String?)
                ?.takeIf { it.isNotEmpty() }
                ?: if (remote) "https://cloudflare-dns.com/dns-query" else "https://dns.google/dns-query"
            if (type == "DoH") {
                val host = destination.toUri()?.host ?: throw InvalidArgumentException("Invalid DNS URL")
                // For DoH, the URL's host is mapped to the side's IP in hosts, unless the host is
                // an IP literal or hosts already has an entry. Entries from DnsHosts win over this
                // mapping.
                if (!isIpAddress(host) && !hosts.containsKey(host)) {
                    hosts[host] = address
                }
            }
            // A DoU server is addressed by its IP; a DoH server by its URL.
            val server = linkedMapOf<String, Any>("address" to (if (type == "DoU") address else destination))
            if (!remote) {
                // The domestic server takes DirectSites (either casing) as given, and skipFallback
                // is set to true.
                server["domains"] = source["DirectSites"] ?: source["directSites"] ?: emptyList<Any>()
                server["skipFallback"] = true
            }
            val customDomains = source["ProxySites"] ?: source["proxySites"]
            // ProxySites is applied only to the remote server, and only when it is a non-empty
            // list.
            if (remote && customDomains is List<*> && customDomains.isNotEmpty()) {
                server["domains"] = customDomains
            }
            servers.add(server)
        }
        val configured = linkedMapOf<String, Any>("servers" to servers)
        if (hosts.isNotEmpty()) configured["hosts"] = hosts
        return StateSnapshot(configured, setOf(1), false, fakeDns)
    }

    fun normalize(source: Map<*, *>): LinkedHashMap<String, Any> {
        // Returns a map keyed by canonical names. It throws on duplicate keys, malformed values, a
        // mix of full DNS and simple fields, DoH/DoU mismatches, conflicting hosts, or serialized
        // JSON larger than 262144 UTF-8 bytes.
        val normalized = LinkedHashMap<String, Any>()
        // RemoteDns and DomesticDns shorthands are held here and applied only after the loop. An
        // explicit DNSIP therefore wins no matter where it appears in the input.
        val simpleDns = HashMap<String, Any?>()
        for ((rawKey, value) in source) {
            val key = keyAliases[(rawKey as String).lowercase()] ?: continue
            // Both maps are checked because shorthand keys are never stored in normalized during
            // the loop.
            if (normalized.containsKey(key) || simpleDns.containsKey(key)) throwInvalidDns()
            when (key) {
                "DNS" -> {
                    val dns = value as? Map<*, *> ?: throwInvalidDns()
                    if (dns.keys.any { it !in serverKeys }) throwInvalidDns()
                    val copy = LinkedHashMap<Any?, Any?>(dns)
                    val servers = copy["servers"] as? List<*> ?: throwInvalidDns()
                    if (servers.isEmpty() || servers.size > 16) throwInvalidDns()
                    for (server in servers) {
                        // Each entry is either an address string or a map with an address field.
                        // The address must be an IP or a DoH URL accepted by parseDohUrl.
                        val address = when (server) {
                            is String -> server
                            is Map<*, *> -> server["address"]
                            else -> null
                        } as? String ?: throwInvalidDns()
                        if (!isIpAddress(address) && parseDohUrl(address) == null)
                            throwInvalidDns()
                        // Plain string entries have nothing more to check.
                        if (server !is Map<*, *>) continue
                        if (server.keys.any { it !in serverObjectKeys }) throwInvalidDns()
                        if (server.containsKey("port")) {
                            val port = server["port"]
                            // A port is allowed only with an IP address and must be a Long in
                            // 1..65535.
                            if (!isIpAddress(address) || port !is Long || port !in 1L..65535L) {
                                throwInvalidDns()
                            }
                        }
                        for (domainKey in listOf("domains", "expectIPs", "expectedIPs")) {
                            val list = server[domainKey] ?: continue
                            // Each list may hold up to 6000 non-empty strings, each no longer than
                            // 4096 characters and free of the rejected characters.
                            if (list !is List<*> || list.size > 6000 || list.any {
                                    it !is String || it.isEmpty() || it.length > 4096
                                            || it.hasInvalidChars()
                                }
                            ) throwInvalidDns()
                        }
                        if (server.containsKey("skipFallback") && server["skipFallback"] !is Boolean) {
                            throwInvalidDns()
                        }
                        val strategy = server["queryStrategy"]
                        if (strategy != null && strategy !in setOf(
                                "UseIP", "UseIPv4", "UseIPv6"
                            )
                        ) throwInvalidDns()
                    }
                    if (copy.containsKey("hosts")) {
                        // hosts is replaced with its normalized form, which is what the later
                        // comparison with DnsHosts sees.
                        copy["hosts"] = normalizeHosts(copy["hosts"])
                    }
                    if (listOf("disableCache", "disableFallback", "disableFallbackIfMatch",
                            "useSystemHosts").any { copy.containsKey(it) && copy[it] !is Boolean }
                    ) throwInvalidDns()
                    val strategy = copy["queryStrategy"]
                    if (strategy != null && strategy !in setOf("UseIP", "UseIPv4", "UseIPv6"))
                        throwInvalidDns()
                    if (copy.containsKey("clientIp")) {
                        val client = copy["clientIp"]
                        if (client !is String || !isIpAddress(client)) throwInvalidDns()
                    }
                    @Suppress("UNCHECKED_CAST")
                    normalized[key] = ComposeUtils.deepCopyJson(copy) as LinkedHashMap<String, Any?>
                }

                "DnsHosts" -> normalized[key] = normalizeHosts(value)
                "FakeDNS" -> normalized[key] = when (value) {
                    // "False" or " false " reach the String branch below and throw, because only a
                    // trimmed, case-insensitive "true" is accepted there.
                    true, "true" -> true
                    false, "false" -> false
                    is String -> {
                        if (UriUtil.trimWhitespace(value).lowercase() == "true") true else throwInvalidDns()
                    }

                    else -> throwInvalidDns()
                }

                "RemoteDns", "DomesticDns" -> simpleDns[key] = value
                else -> {
                    // Only Geoipurl and Geositeurl end in lowercase "url". An empty string is
                    // allowed and stored as given.
                    if (key.endsWith("url")) {
                        val url = value as? String ?: throwInvalidDns()
                        if (url.length > 0) {
                            // Only public https hosts are accepted for geo data downloads
                            val host = parseDohUrl(url)?.host ?: throwInvalidDns()
                            if (isIpAddress(host) || '.' !in host) throwInvalidDns()
                            val name = host.lowercase().removeSuffix(".")
                            if (name == "localhost" || listOf(
                                    ".localhost", ".local", ".internal", ".lan",
                                    ".home", ".test", ".invalid"
                                ).any { name.endsWith(it) }
                            ) throwInvalidDns()
                        }
                        normalized[key] = url
                    } else if (key.endsWith("DNSType")) {
                        val type = value as? String ?: throwInvalidDns()
                        if (type.lowercase() !in setOf("doh", "dou")) throwInvalidDns()
                        // The type is matched case-insensitively and stored as "DoH" or "DoU".
                        normalized[key] = if (type.lowercase() == "doh") "DoH" else "DoU"
                    } else if (key.endsWith("DNSDomain")) {
                        val domain = value as? String
                        // The domain may be empty, a DoH URL, an IP or a bare domain. Non-URL
                        // values are checked against the type after the loop.
                        if (domain == null || domain.length > 0
                            && parseDohUrl(domain) == null && !isIpAddress(domain) && !isValidDomain(domain)
                        ) throwInvalidDns()
                        normalized[key] = domain
                    } else {
                        // The remaining keys are the DNSIP fields, which must be empty or an IP.
                        if (value !is String || (value.length > 0 && !isIpAddress(value))) throwInvalidDns()
                        normalized[key] = value
                    }
                }
            }
        }
        for (prefix in listOf("Remote", "Domestic")) {
            val address = simpleDns["${prefix}Dns"] as? String ?: continue
            if (!isIpAddress(address) || normalized.containsKey("DNS")) continue
            if ("${prefix}DNSIP" in normalized) continue
            normalized["${prefix}DNSIP"] = address
            if ("${prefix}DNSType" !in normalized && "${prefix}DNSDomain" !in normalized) {
                normalized["${prefix}DNSType"] = "DoU"
            }
        }
        // Runs after the shorthand step, which skips itself when DNS is present. This check
        // therefore catches only explicitly given simple fields.
        if (normalized.containsKey("DNS") && dnsKeys.any { it in normalized }) {
            throwInvalidDns()
        }
        for (prefix in listOf("Remote", "Domestic")) {
            val domain = normalized["${prefix}DNSDomain"] as? String ?: continue
            // A domain that is not a DoH URL requires type DoU. A missing type counts as DoH and
            // throws.
            if (domain.isEmpty() || parseDohUrl(domain) != null) continue
            val type = normalized["${prefix}DNSType"] as? String ?: "DoH"
            if (type != "DoU") throwInvalidDns()
        }
        val dns = normalized["DNS"] as Map<*, *>?
        val dnsHosts = dns?.get("hosts") as Map<*, *>?
        val topHosts = normalized["DnsHosts"] as Map<*, *>?
        if (dnsHosts != null && topHosts != null) {
            // Both hosts maps may share a key only if the values serialize to identical JSON;
            // buildConfig merges them later.
            for ((domain, value) in topHosts) {
                domain as String
                if (dnsHosts.containsKey(domain) && buildString { ComposeUtils.appendJson(this, dnsHosts[domain]) }
                        != buildString { ComposeUtils.appendJson(this, value) }
                ) throwInvalidDns()
            }
        }
        if (UriUtil.utf8Length(buildString { ComposeUtils.appendJson(this, normalized) }) > 262144) {
            throwInvalidDns()
        }
        return normalized
    }
}
