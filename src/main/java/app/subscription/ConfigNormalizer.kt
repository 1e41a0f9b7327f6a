/*
 * Canonicalizes the letter case of known keys in a parsed JSON configuration. It also extracts the
 * outbound tags that an outbound refers to through proxySettings and dialerProxy fields.
 * normalizeConfig walks fixed sections and hands each map to normalizeKeys with that section's
 * canonical key list, and it passes stream settings to normalizeStreamSettings. collectProxyTags
 * normalizes an outbound's stream settings the same way before collectSockoptTags reads them, so
 * lookups there can use canonical spellings. Every rejection, whether ambiguous keys, excessive
 * nesting or malformed values, goes through fail.
 */
package app.subscription

import app.layout.XrayRuntimeException

/**
 * Holds no mutable state, and every function builds new maps rather than changing its arguments.
 */
internal data object ConfigNormalizer {

    /**
     * Canonical spellings for root keys, so a key that differs only by case, such as "Outbounds",
     * is renamed to the listed form.
     */
    val TOP_LEVEL_KEYS = listOf(
        "outbounds", "inbounds", "routing", "dns", "transport", "policy", "stats",
        "api", "metrics", "reverse", "observatory", "burstObservatory", "fakedns",
        "log", "env", "version"
    )

    /**
     * Applied to both outbound and inbound entries, so inbounds share this key list.
     */
    val OUTBOUND_KEYS = listOf(
        "protocol", "tag", "settings", "streamSettings", "proxySettings",
        "sendThrough", "", "listen", "port", "sniffing"
    )

    /**
     * Applied to each outbound or inbound settings map before the server and user lists inside it
     * are visited.
     */
    val SETTINGS_KEYS = listOf(
        "vnext", "servers", "address", "port", "version", "secretKey", "peers",
        "auth", "users", "accounts", "udp", "", "", "encryption",
        "flow", "password", "method", "user", "pass", "userLevel", "redirect"
    )

    val SERVER_KEYS = listOf(
        "address", "port", "users", "password", "method", "endpoint",
        "publicKey", "preSharedKey", "allowedIPs"
    )

    val USER_KEYS = listOf(
        "", "encryption", "flow", "alterId", "level", "security", "user", "pass"
    )

    val DNS_KEYS = listOf(
        "servers", "script", "hosts", "clientIp", "tag", "queryStrategy",
        "disableCache", "serveStale", "serveExpiredTTL", "disableFallback",
        "disableFallbackIfMatch", "enableParallelQuery", "useSystemHosts"
    )

    val DNS_SERVER_KEYS = listOf(
        "", "address", "clientIp", "port", "skipFallback", "domains", "expectedIPs",
        "expectIPs", "queryStrategy", "tag", "timeoutMs", "disableCache",
        "serveStale", "serveExpiredTTL", "finalQuery", "unexpectedIPs"
    )

    val RULE_KEYS = listOf(
        "type", "outboundTag", "balancerTag", "inboundTag", "ruleTag", "domain",
        "", "port", "network", "sourcePort", "sourceIP", "user", "protocol",
        "attrs"
    )

    val STREAM_SETTINGS_KEYS = listOf(
        "network", "method", "security", "sockopt", "finalmask", "tcpSettings",
        "rawSettings", "wsSettings", "grpcSettings", "xhttpSettings",
        "splithttpSettings", "httpupgradeSettings", "kcpSettings",
        "hysteriaSettings", "tlsSettings", "realitySettings"
    )

    /**
     * Returns a normalized copy. Maps along the visited paths are rebuilt by normalizeKeys. Values
     * outside them, such as unknown sections, non-map list items and non-map section values, are
     * carried over unchanged and uncopied. Any visited map with a non-string key, or with two keys
     * that collide after lowercasing, aborts through fail.
     */
    fun normalizeConfig(root: Map<*, *>): LinkedHashMap<Any?, Any?> {
        val out = normalizeKeys(root, TOP_LEVEL_KEYS)
        (out["version"] as? Map<*, *>)?.let {
            out["version"] = normalizeKeys(it, listOf("min", "max"))
        }

        for (key in listOf("outbounds", "inbounds")) {
            (out[key] as? List<*>)?.let { items ->
                out[key] = items.map { item ->
                    val o = item as? Map<*, *> ?: return@map item
                    // The also block edits the fresh copy returned by normalizeKeys, never the
                    // caller's map; a non-map list item has already been returned untouched above.
                    normalizeKeys(o, OUTBOUND_KEYS).also { outbound ->
                        (outbound["settings"] as? Map<*, *>)?.let { settings ->
                            val normalizedSettings = normalizeKeys(settings, SETTINGS_KEYS)
                            // Entries under vnext, servers and peers share SERVER_KEYS, and any
                            // users list inside them is normalized with USER_KEYS.
                            for (serverKey in listOf("vnext", "servers", "peers")) {
                                (normalizedSettings[serverKey] as? List<*>)?.let { servers ->
                                    normalizedSettings[serverKey] = servers.map { server ->
                                        val entry = server as? Map<*, *> ?: return@map server
                                        normalizeKeys(entry, SERVER_KEYS).also { normalizedEntry ->
                                            (normalizedEntry["users"] as? List<*>)?.let { users ->
                                                normalizedEntry["users"] = users.map { user ->
                                                    (user as? Map<*, *>)?.let { normalizeKeys(it, USER_KEYS) } ?: user
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Top-level users and accounts entries only get user and pass
                            // canonicalized, so other keys in them, such as a differently cased
                            // password, keep their original spelling.
                            for (userKey in listOf("users", "accounts")) {
                                (normalizedSettings[userKey] as? List<*>)?.let { users ->
                                    normalizedSettings[userKey] = users.map { user ->
                                        (user as? Map<*, *>)?.let {
                                            normalizeKeys(it, listOf("user", "pass"))
                                        } ?: user
                                    }
                                }
                            }
                            // Written back after the list replacements so that the outbound holds
                            // the fully normalized settings map.
                            outbound["settings"] = normalizedSettings
                        }
                        (outbound["streamSettings"] as? Map<*, *>)?.let {
                            outbound["streamSettings"] = normalizeStreamSettings(it, 0)
                        }
                    }
                }
            }
        }

        (out["transport"] as? Map<*, *>)?.let {
            // The root transport block has the same shape as streamSettings, so it goes through
            // the same routine starting at depth 0.
            out["transport"] = normalizeStreamSettings(it, 0)
        }
        (out["dns"] as? Map<*, *>)?.let { dns ->
            val normalizedDns = normalizeKeys(dns, DNS_KEYS)
            (normalizedDns["servers"] as? List<*>)?.let { servers ->
                normalizedDns["servers"] = servers.map {
                    (it as? Map<*, *>)?.let { server -> normalizeKeys(server, DNS_SERVER_KEYS) } ?: it
                }
            }
            out["dns"] = normalizedDns
        }
        (out["routing"] as? Map<*, *>)?.let { routing ->
            val normalizedRouting = normalizeKeys(routing, listOf("rules", "balancers", "domainStrategy", "domainMatcher"))
            (normalizedRouting["rules"] as? List<*>)?.let { rules ->
                normalizedRouting["rules"] = rules.map {
                    (it as? Map<*, *>)?.let { rule -> normalizeKeys(rule, RULE_KEYS) } ?: it
                }
            }
            (normalizedRouting["balancers"] as? List<*>)?.let { balancers ->
                normalizedRouting["balancers"] = balancers.map {
                    // Non-map balancer entries are kept as they are; for map entries, only the
                    // strategy sub-map gets a further pass.
                    val balancer = (it as? Map<*, *>)?.let { map ->
                        normalizeKeys(map, listOf("tag", "selector", "fallbackTag", "strategy"))
                    } ?: return@map it
                    (balancer["strategy"] as? Map<*, *>)?.let { strategy ->
                        balancer["strategy"] = normalizeKeys(strategy, listOf("type", "settings"))
                    }
                    balancer
                }
            }
            out["routing"] = normalizedRouting
        }
        for (key in listOf("api", "metrics")) {
            (out[key] as? Map<*, *>)?.let { out[key] = normalizeKeys(it, listOf("tag", "listen")) }
        }
        for (key in listOf("observatory", "burstObservatory")) {
            (out[key] as? Map<*, *>)?.let {
                out[key] = normalizeKeys(it, listOf("subjectSelector"))
            }
        }
        return out
    }

    // Nested download settings are followed recursively; depth is capped to reject cyclic or abusive input.
    fun normalizeStreamSettings(raw: Map<*, *>, depth: Int): LinkedHashMap<Any?, Any?> {
        // Depth 0 is the outer stream settings and each nested downloadSettings adds 1, so up to
        // 24 nested levels are accepted and the 25th fails.
        if (depth > 24) fail()
        val out = normalizeKeys(raw, STREAM_SETTINGS_KEYS)
        (out["sockopt"] as? Map<*, *>)?.let {
            out["sockopt"] = normalizeKeys(it, listOf("dialerProxy", "domainStrategy", "addressPortStrategy"))
        }
        (out["tlsSettings"] as? Map<*, *>)?.let { tls ->
            val normalizedTls = normalizeKeys(tls, listOf("echSockopt"))
            (normalizedTls["echSockopt"] as? Map<*, *>)?.let {
                // Only echSockopt is canonicalized inside tlsSettings, and its inner keys get the
                // same treatment as sockopt except for addressPortStrategy.
                normalizedTls["echSockopt"] = normalizeKeys(it, listOf("dialerProxy", "domainStrategy"))
            }
            out["tlsSettings"] = normalizedTls
        }
        // Both transport keys are handled independently. downloadSettings may appear directly on
        // the transport or under extra, and both positions are normalized recursively.
        for (key in listOf("xhttpSettings", "splithttpSettings")) {
            (out[key] as? Map<*, *>)?.let { transport ->
                val normalizedTransport = normalizeKeys(transport, listOf("extra", "downloadSettings"))
                (normalizedTransport["downloadSettings"] as? Map<*, *>)?.let {
                    normalizedTransport["downloadSettings"] = normalizeStreamSettings(it, depth + 1)
                }
                (normalizedTransport["extra"] as? Map<*, *>)?.let { extra ->
                    val normalizedExtra = normalizeKeys(extra, listOf("downloadSettings"))
                    (normalizedExtra["downloadSettings"] as? Map<*, *>)?.let {
                        normalizedExtra["downloadSettings"] = normalizeStreamSettings(it, depth + 1)
                    }
                    normalizedTransport["extra"] = normalizedExtra
                }
                out[key] = normalizedTransport
            }
        }
        return out
    }

    // Renames keys that match a canonical key case-insensitively; more than one match is rejected.
    fun normalizeKeys(raw: Map<*, *>, canonical: List<String>): LinkedHashMap<Any?, Any?> {
        // Non-string keys are rejected up front, so the filterIsInstance below never drops a key
        // silently.
        raw.keys.forEach {
            if (it !is String) fail()
        }
        // The copy keeps the caller's map intact. A renamed key is removed and reinserted, so it
        // moves to the end of the order: {"Protocol": "vless", "tag": "x"} with OUTBOUND_KEYS
        // becomes {"tag": "x", "protocol": "vless"}.
        val out = LinkedHashMap<Any?, Any?>(raw)
        for (key in canonical) {
            val lower = key.lowercase()
            val matches = raw.keys.filterIsInstance<String>().filter { it.lowercase() == lower }
            // Two spellings of the same key, such as "Port" and "PORT", are ambiguous and are
            // rejected even when one of them is already canonical.
            if (matches.size > 1) fail()
            if (matches.isNotEmpty() && matches.single() != key) {
                out[key] = out.remove(matches.single())
            }
        }
        return out
    }

    /**
     * Used when reading values. Null stays null, anything that is not a map or has a non-string
     * key fails, and a map is returned as a shallow copy.
     */
    fun Any?.castJsonObject(): LinkedHashMap<Any?, Any?>? {
        if (this == null) return null
        val map = this as? Map<*, *> ?: fail()
        map.keys.forEach { if (it !is String) fail() }
        return LinkedHashMap(map)
    }

    /**
     * Gathers, in insertion order and without duplicates, the proxySettings tag first and then any
     * dialerProxy tags found in the stream settings. Example: proxySettings {tag: "a"} plus
     * sockopt {dialerProxy: "b"} yields ["a", "b"].
     */
    fun collectProxyTags(outbound: LinkedHashMap<Any?, Any?>): LinkedHashSet<Any?> {
        val tags = LinkedHashSet<Any?>()
        outbound["proxySettings"].castJsonObject()?.let { proxy ->
            proxy.keys.forEach {
                // proxySettings is not case-normalized, so its keys must be exactly tag and
                // transportLayer, and any other key fails.
                if (it != "tag" && it != "transportLayer") fail()
            }
            val tag = proxy["tag"] as? String ?: fail()
            // An empty tag fails, and transportLayer, when present, must be a Boolean.
            if (tag.isEmpty() || ("transportLayer" in proxy && proxy["transportLayer"] !is Boolean)) fail()
            tags.add(tag)
        }
        // Stream settings are normalized first so that collectSockoptTags can look up canonical
        // keys such as sockopt and dialerProxy.
        outbound["streamSettings"].castJsonObject()?.let { stream ->
            tags.addAll(collectSockoptTags(normalizeStreamSettings(stream, 0), 0))
        }
        return tags
    }

    /**
     * A missing sockopt, a missing or null dialerProxy, or an empty dialerProxy string yields no
     * tag; a non-string dialerProxy fails.
     */
    fun dialerProxyTags(raw: Any?): Set<Any?> {
        val sockopt = raw.castJsonObject()
        val tag = sockopt?.get("dialerProxy") ?: return emptySet()
        if (tag !is String) fail()
        return if (tag.isEmpty()) emptySet() else setOf(tag)
    }

    /**
     * Expects a map already passed through normalizeStreamSettings, because keys here are matched
     * case-sensitively and differently cased entries would be missed.
     */
    fun collectSockoptTags(stream: LinkedHashMap<Any?, Any?>, depth: Int): LinkedHashSet<Any?> {
        if (depth > 24) fail()
        val tags = LinkedHashSet<Any?>(dialerProxyTags(stream["sockopt"]))
        // echSockopt is only considered when security is tls in any letter case; otherwise
        // tlsSettings is ignored here.
        if ((stream["security"] as? String)?.lowercase() == "tls") {
            stream["tlsSettings"].castJsonObject()?.let { tls ->
                tags.addAll(dialerProxyTags(tls["echSockopt"]))
            }
        }
        // xhttpSettings takes precedence, and splithttpSettings is read only when xhttpSettings is
        // absent or null.
        var transport = stream["xhttpSettings"].castJsonObject()
            ?: stream["splithttpSettings"].castJsonObject()
        if (transport != null) {
            // If the transport has an extra key, downloadSettings is looked up only inside extra,
            // and a null extra gives nothing. Otherwise it is read from the transport itself. This
            // differs from normalizeStreamSettings, which normalizes both positions.
            val extra = if ("extra" in transport) transport["extra"].castJsonObject() ?: emptyMap() else transport
            // The recursion shares the depth cap of normalizeStreamSettings.
            extra["downloadSettings"].castJsonObject()?.let { tags.addAll(collectSockoptTags(it, depth + 1)) }
        }
        return tags
    }

    /**
     * Every rejection in this object throws the same exception with the same code.
     */
    fun fail(): Nothing = throw XrayRuntimeException(3)
}
