/*
 * Builds and checks routing settings for a JSON proxy configuration held as nested maps and lists.
 * parseRoutingInput turns a routing link, a base64 payload or raw JSON into a parsed object. It
 * hands that object to buildProfile, which maps keys to canonical names, checks every list entry
 * with isValidItem and returns a SmartRoutingProfile, or null at the first rejected value. A
 * second group edits a live config map in place: enableSniffing, ensureOutbound, applyDnsRouting
 * and addRule. collectTags and uniqueTag keep the tags these add from clashing with tags already
 * in the config. The maps passed in must be mutable because they are written directly, and
 * asListOrNull and asMapOrNull throw on a wrong container type rather than returning null.
 */
package app.routing

import java.lang.IllegalStateException as IllegalStateError
import app.geo.install.ComposeUtils
import app.json.JsonParser
import app.net.parseUriOrNull
import kotlin.math.floor

/**
 * Holds only read-only lists, sets and patterns plus stateless helpers, so calls do not depend on
 * one another's order.
 */
object RoutingConfig {
    val ruSuDomains = listOf("domain:ru", "domain:su", "")
    val ruSuRegexps = listOf("regexp:.*\\.ru$", "regexp:.*\\.su$", "")
    val cnDomains = listOf("", "", "", "")
    val cnRegexps = listOf("", "", "", "")
    val defaultDirectIps = listOf("", "", "", "", "")
    val bankingAppPackages = listOf(
        "ru.rostel","ru.rostel.gosuslugi","ru.gosuslugi.pos","ru.sberbankmobile",
        "com.idamob.tinkoff.android","ru.alfabank.mobile.android","ru.vtb24.mobilebanking.android",
        "com.vtb24.mobilebanking.android","","ru.raiffeisen.rmobile",
        "ru.akbars.mobile","ru.gazprombank.android.mobilebank.app","",
        "",
    )
    val marketAppPackages = listOf(
        "com.wildberries.ru","ru.wildberries","ru.ozon.app.android","ru.beru.android",
        "ru.yandex.market","ru.yandex.taxi","ru.yandex.go","ru.yandex.yandexmaps",
        "ru.yandex.navigator","ru.yandex.music","ru.yandex.disk","ru.yandex.mail",
        "ru.yandex.mobile.mail","ru.yandex.lavka","","ru.kinopoisk",
        "ru.oneme.app","ru.max",
    )
    val bankDomains = listOf(
        "domain:gosuslugi.ru", "domain:www.gosuslugi.ru", "domain:esia.gosuslugi.ru",
        "domain:lk.gosuslugi.ru", "domain:sberbank.ru", "domain:www.sberbank.ru",
        "domain:online.sberbank.ru", "domain:tbank.ru", "domain:www.tbank.ru",
        "domain:tinkoff.ru", "domain:www.tinkoff.ru", "", "",
        "domain:online.vtb.ru", "domain:alfabank.ru", "domain:www.alfabank.ru",
        "domain:raiffeisen.ru", "domain:www.raiffeisen.ru", "domain:gazprombank.ru",
        "domain:www.gazprombank.ru", "", "",
        "", "", "",
        "", "domain:akbars.ru", "domain:www.akbars.ru",
    )
    val marketDomains = listOf(
        "domain:wildberries.ru", "domain:wb.ru", "domain:ozon.ru",
        "domain:ozonusercontent.com", "domain:cdn1.ozone.ru", "domain:market.yandex.ru",
        "domain:market.yandex.net", "domain:beru.ru", "domain:lavka.yandex.ru",
        "domain:eda.yandex.ru", "domain:taxi.yandex.ru", "domain:go.yandex",
        "domain:maps.yandex.ru", "domain:navigator.yandex.ru", "domain:music.yandex.ru",
        "domain:disk.yandex.ru", "domain:mail.yandex.ru", "domain:plus.yandex.ru",
        "domain:pay.yandex.ru", "domain:kinopoisk.ru",
        "domain:hd.kinopoisk.ru", "domain:max.ru", "domain:api.max.ru",
    )

    val routingUrlPattern =
        Regex("""(?:(?:dodo|dodoapp|happ|incy)|(?<![A-Za-z0-9+.\-]))://routing/(?:add|onadd|off)(?:/[A-Za-z0-9_\-+/=%]+)?""")
    val routingSchemes = setOf("dodo", "dodoapp", "happ", "incy")
    /**
     * buildProfile sets these keys aside as metadata instead of profile fields, keeping the first
     * value seen for each.
     */
    val metaKeys = setOf("routeorder", "usechunkfiles", "lastupdated")
    /**
     * All six orderings of block, proxy and direct; normalizeRouteOrder accepts nothing else.
     */
    val routeOrders = setOf(
        "block-proxy-direct", "block-direct-proxy", "proxy-direct-block",
        "proxy-block-direct", "direct-proxy-block", "direct-block-proxy",
    )
    /**
     * At most 18 digits, so the later toLong call cannot overflow a Long.
     */
    val numericPattern = Regex("[0-9]{1,18}")
    /**
     * Captures everything after /add/ or /onadd/ as the encoded payload; an /off path does not
     * match, so parseRoutingInput returns null for off links.
     */
    val addPathPattern = Regex("^/(?:add|onadd)/(.+)$")

    val geositePattern = Regex("geosite:[A-Za-z0-9_.!@+\\-]+")
    val domainPattern = Regex("")
    val prefixedIpPattern = Regex("")
    val octetPattern = Regex("")
    /**
     * The only keys a rule may carry for matchesBalancerRule to treat it as a catch-all balancer
     * rule.
     */
    val ruleKeys = setOf("type", "network", "balancerTag")
    val rulePrefixes = listOf("domain:", "full:", "regexp:", "keyword:", "geosite:")

    val strategyAliases = listOf("", "", "", "", "", "")

    /**
     * For each inbound that is a map, switches sniffing on with destination override for http, tls
     * and quic. An existing sniffing map is reused, so its other keys survive. Non-map entries are
     * skipped, and a missing inbounds list leaves the config untouched.
     */
    fun enableSniffing(config: LinkedHashMap<String, Any?>) {
        val inbounds = config["inbounds"] as? List<*> ?: return
        for (item in inbounds) {
            val inbound = item as? MutableMap<String, Any?> ?: continue
            val sniffing = (inbound["sniffing"] as? MutableMap<String, Any?>)
                ?: mutableMapOf<String, Any?>()
            sniffing["enabled"] = true
            sniffing["destOverride"] = listOf("http", "tls", "quic")
            sniffing["metadataOnly"] = false
            inbound["sniffing"] = sniffing
        }
    }

    /**
     * Returns the tag of an outbound with the given protocol, adding one when needed. If the
     * outbounds list is missing or not a list, it is replaced by a list holding only the new
     * outbound under baseTag. Otherwise an unclashing name is chosen from collectTags in the form
     * "dodo-<base>-1", "-2" and so on. For example, baseTag "direct" already used by a non-freedom
     * outbound gives "dodo-direct-1".
     */
    fun ensureOutbound(
        config: LinkedHashMap<String, Any?>,
        baseTag: String,
        protocol: String,
    ): String {
        val outbounds = config["outbounds"] as? MutableList<Any?>
        if (outbounds == null) {
            config["outbounds"] = mutableListOf(
                mutableMapOf<String, Any?>("protocol" to protocol, "tag" to baseTag),
            )
            return baseTag
        }
        val tags = outbounds.filterIsInstance<Map<*, *>>().filter { it["tag"] == baseTag }
        // Reuse only when exactly one outbound carries baseTag with the same protocol; two
        // outbounds with that tag count as no match and force a new name.
        if (tags.size == 1 && tags[0]["protocol"] == protocol) return baseTag
        val tagsSet = collectTags(config)
        var tag = baseTag
        var index = 1
        while (tag in tagsSet) {
            tag = "dodo-$baseTag-$index"
            index++
        }
        outbounds.add(mutableMapOf<String, Any?>("protocol" to protocol, "tag" to tag))
        return tag
    }

    /**
     * Rewrites the config's dns and routing sections so DNS queries go through tagged servers and
     * matching routing rules. When frame.enabled is set, the existing dns section is copied and
     * filled in; otherwise the dns section comes entirely from frame.map. Each server is then
     * tagged remote or domestic according to frame.set. In strict mode a fakedns server may be
     * placed first. Finally new DNS rules are put ahead of the existing routing rules. Throws when
     * the resulting server list is empty.
     */
    fun applyDnsRouting(
        config: LinkedHashMap<String, Any?>,
        frame: StateSnapshot,
        outboundTag: String,
        smartBalancerTag: String?,
        directDomains: List<String>,
        directIpCidrs: List<String>,
    ) {
        // Every tag already used anywhere, including the dns tag and per-server tags, is reserved
        // so the tags made below cannot collide.
        val reserved = collectTags(config)
        val dnsConfig = asMapOrNull(config["dns"])
        val dnsConfigTag = dnsConfig?.get("tag")
        if (dnsConfigTag is String) reserved.add(dnsConfigTag)
        val servers = asListOrNull(dnsConfig?.get("servers")) ?: emptyList<Any?>()
        for (server in servers) {
            if (server is Map<*, *>) {
                val serverTag = server["tag"]
                if (serverTag is String) reserved.add(serverTag)
            }
        }
        // uniqueTag adds each result to reserved, so the domestic tag can never equal the remote
        // tag.
        val remoteTag = uniqueTag(reserved, "dodo-routing-dns-remote")
        val domesticTag = uniqueTag(reserved, "dodo-routing-dns-domestic")
        val baseDns = if (frame.enabled) {
            val built = LinkedHashMap<String, Any?>()
            dnsConfig?.let { built.putAll(it) }
            val existingServers = dnsConfig?.get("servers")
            // A missing server list gets a single default server; an empty list gets it only in
            // strict mode, and otherwise fails the check below.
            if (existingServers == null) {
                built["servers"] = listOf("1.1.1.1")
            } else if (frame.strict && (existingServers as? List<*>)?.isEmpty() == true) {
                built["servers"] = listOf("1.1.1.1")
            }
            val hosts = LinkedHashMap<String, Any?>()
            asMapOrNull(dnsConfig?.get("hosts"))?.let { hosts.putAll(it) }
            // Frame hosts are merged after the config's own hosts, so on a shared key the frame's
            // entry wins.
            asMapOrNull(frame.map["hosts"])?.let { hosts.putAll(it) }
            // An existing but empty hosts key is kept, and a hosts key is only added when there is
            // at least one entry.
            if (hosts.isNotEmpty() || dnsConfig?.containsKey("hosts") == true) {
                built["hosts"] = hosts
            }
            built
        } else {
            // In this branch the config's own dns settings are not used at all.
            ComposeUtils.deepCopyJson(frame.map) as MutableMap<String, Any?>
        }
        val rawServers = baseDns["servers"]
        // A missing, non-list or empty server list makes the whole call fail with
        // provider_dns_invalid.
        if (rawServers !is List<*> || rawServers.isEmpty()) {
            throw InvalidArgumentException("provider_dns_invalid")
        }
        var hasFakeDns = false
        // In strict mode fakedns is added unless some server already has the address fakedns,
        // matched case-insensitively either as a plain string or as a map's address field.
        if (frame.strict) {
            hasFakeDns = true
            for (server in rawServers) {
                var address: Any? = server as? String
                if (address == null) {
                    address = asMapOrNull(server)?.get("address")
                }
                if ((address as? String)?.lowercase() == "fakedns") {
                    hasFakeDns = false
                    break
                }
            }
        }
        // The dns object itself gets the remote tag, which is the inboundTag the first routing
        // rule below matches.
        baseDns["tag"] = remoteTag
        val restored = ArrayList<Any?>()
        for ((index, server) in rawServers.withIndex()) {
            // frame.set holds server positions. With servers [a, b] and set {1}, a is tagged
            // remote and b is tagged domestic and limited to directDomains.
            val isOverride = index in frame.set
            val item: LinkedHashMap<String, Any?> = if (server is String) {
                LinkedHashMap<String, Any?>().also { it["address"] = server }
            } else {
                // A null server fails here, and a server that is neither a string nor a map makes
                // asMapOrNull throw.
                val serverMap = asMapOrNull(server) ?: throw IllegalStateError("null server")
                LinkedHashMap<String, Any?>().also { it.putAll(serverMap) }
            }
            item["tag"] = if (isOverride) domesticTag else remoteTag
            if (isOverride) {
                item["domains"] = directDomains
            }
            if (!isOverride && frame.set.isNotEmpty() && directIpCidrs.isNotEmpty()) {
                item["domains"] = directIpCidrs
            }
            restored.add(item)
        }
        if (hasFakeDns) {
            val fakeDnsItem: LinkedHashMap<String, Any?> = linkedMapOf("address" to "fakedns")
            if (frame.set.isNotEmpty() && directIpCidrs.isNotEmpty()) {
                fakeDnsItem["domains"] = directIpCidrs
            }
            // The fakedns entry is inserted at position 0 so it is the first server in the list.
            restored.add(0, fakeDnsItem)
            // A pool section is only added when the config has none under either spelling of the
            // key.
            if (!config.containsKey("fakedns") && !config.containsKey("fakeDns")) {
                val queryStrategy = ((baseDns["queryStrategy"] as? String) ?: "").lowercase()
                val useIp4 = queryStrategy in setOf("", "useip4")
                val useIp6 = queryStrategy in setOf("", "useip6")
                // For a query strategy outside both sets, both flags are false, so both pool
                // entries are added, each with poolSize 32768.
                val poolSize = if (useIp4 || useIp6) 65535L else 32768L
                val fakeDns = ArrayList<Any?>()
                if (!useIp6) fakeDns.add(linkedMapOf<String, Any?>("ipPool" to "", "poolSize" to poolSize))
                if (!useIp4) fakeDns.add(linkedMapOf<String, Any?>("ipPool" to "", "poolSize" to poolSize))
                config["fakedns"] = fakeDns
            }
        }
        baseDns["servers"] = restored
        // Routing is rebuilt in a new map and written back at the end, replacing the config's
        // routing entry.
        val routing = LinkedHashMap<String, Any?>(asMapOrNull(config["routing"]) ?: emptyMap<String, Any?>())
        val rules = ArrayList<Any?>()
        // Queries leaving the remote DNS tag go to the smart balancer when one is given, otherwise
        // to outboundTag.
        val dnsRule: LinkedHashMap<String, Any?> = linkedMapOf("type" to "field", "inboundTag" to listOf(remoteTag))
        if (smartBalancerTag != null) {
            dnsRule["balancerTag"] = smartBalancerTag
        } else {
            dnsRule["outboundTag"] = outboundTag
        }
        rules.add(dnsRule)
        // Domestic servers need a direct path: a freedom outbound whose sockopt forces IP
        // resolution carries their traffic.
        if (frame.set.isNotEmpty()) {
            val directTag = uniqueTag(reserved, "dodo-routing-dns-direct")
            val directOutboundTag = ensureOutbound(config, directTag, "freedom")
            // directTag was just reserved as unique, so ensureOutbound adds exactly one outbound
            // with it and single finds that one.
            val directOutbound = (config["outbounds"] as List<*>)
                .filterIsInstance<MutableMap<String, Any?>>()
                .single { it["tag"] == directOutboundTag }
            directOutbound["streamSettings"] = linkedMapOf<String, Any?>(
                "sockopt" to linkedMapOf<String, Any?>("domainStrategy" to "ForceIP"),
            )
            rules.add(
                linkedMapOf<String, Any?>(
                    "type" to "field",
                    "inboundTag" to listOf(domesticTag),
                    "outboundTag" to directOutboundTag,
                ),
            )
        }
        // Existing rules are appended after the new DNS rules, so the DNS rules come first in the
        // list.
        asListOrNull(routing["rules"])?.let { rules.addAll(it) }
        routing["rules"] = rules
        config["dns"] = baseDns
        config["routing"] = routing
    }

    /**
     * Tries baseTag, then baseTag-1, baseTag-2 and so on, and adds the winner to reserved so
     * repeated calls return distinct tags. For example, with "x" reserved, the result is "x-1".
     */
    fun uniqueTag(
        reserved: LinkedHashSet<String>,
        baseTag: String,
    ): String {
        var tag = baseTag
        var index = 0
        while (!reserved.add(tag)) {
            index++
            tag = "$baseTag-$index"
        }
        return tag
    }

    /**
     * Returns null for null and throws for a non-list; element types are not checked.
     */
    fun asListOrNull(value: Any?): List<Any?>? {
        if (value == null) return null
        if (value !is List<*>) throw IllegalStateError("not a List")
        return value as List<Any?>
    }

    /**
     * Returns null for null and throws for a non-map; key and value types are not checked.
     */
    fun asMapOrNull(value: Any?): MutableMap<String, Any?>? {
        if (value == null) return null
        if (value !is Map<*, *>) throw IllegalStateError("not a Map")
        return value as MutableMap<String, Any?>
    }

    /**
     * Trims the input, then returns the spelling from strategyAliases that matches it
     * case-insensitively; null or blank input gives null.
     */
    fun findStrategyAlias(strategy: String?): String? {
        val normalized = strategy?.let { UriUtil.trimWhitespace(it) }
        if (normalized.isNullOrEmpty()) return null
        return strategyAliases.firstOrNull { it.lowercase() == normalized.lowercase() }
    }

    /**
     * Collects every match in text order, so a dodo or dodoapp link wins over an earlier happ,
     * incy or bare link. Returns null when nothing matches.
     */
    fun findRoutingLink(text: String): String? {
        val links = routingUrlPattern.findAll(text).map { it.value }.toList()
        // Prefer links that do not start with happ://, incy:// or a bare ://
        return links.firstOrNull { !hasSchemePrefix(it) } ?: links.firstOrNull()
    }

    /**
     * Removes duplicates while keeping first-seen order, and adds nothing when both lists end up
     * empty. A non-empty balancerTag takes precedence over outboundTag, and a null outboundTag
     * falls back to "proxy".
     */
    fun addRule(
        rules: MutableList<Any?>,
        domains: List<String>,
        otherEntries: List<String>,
        outboundTag: String?,
        balancerTag: String?,
    ) {
        val domainList = domains.distinct()
        val otherList = otherEntries.distinct()
        if (domainList.isEmpty() && otherList.isEmpty()) return
        val rule = LinkedHashMap<String, Any?>()
        rule["type"] = "field"
        if (domainList.isNotEmpty()) {
            rule["domain"] = domainList
        }
        if (otherList.isNotEmpty()) {
            rule[""] = otherList
        }
        if (!balancerTag.isNullOrEmpty()) {
            rule["balancerTag"] = balancerTag
        } else {
            rule["outboundTag"] = outboundTag ?: "proxy"
        }
        rules.add(rule)
    }

    fun isRoutingOffLink(value: String): Boolean {
        val trimmed = UriUtil.trimWhitespace(value)
        val uri = (if (trimmed.startsWith("://")) "incy$trimmed" else trimmed).parseUriOrNull() ?: return false
        return uri.scheme.lowercase() in routingSchemes &&
            uri.host.lowercase() == "routing" &&
            uri.path.lowercase() == "/off" &&
            !uri.hasPort && !uri.hasQuery && uri.userInfo.isEmpty() && !uri.hasFragment
    }

    /**
     * Both the character count and the UTF-8 byte count are capped at 262144, before decoding and
     * again after. A routing link is unwrapped by percent-decoding and then base64-decoding its
     * add path. Other text is taken as JSON when it starts with "{", and otherwise as base64 with
     * an optional "base64:" prefix. The decoded text must be a single JSON object, with nothing
     * after it but whitespace, and then goes to buildProfile.
     */
    fun parseRoutingInput(input: String): SmartRoutingProfile? {
        if (input.length > 262144 || UriUtil.utf8Length(input) > 262144) return null
        var data = UriUtil.trimWhitespace(input)
        if (data.startsWith("://")) data = "incy$data"
        if (data.isEmpty()) return null
        val uri = data.parseUriOrNull()
        var handled = false
        // Text starting with "{" or "base64:" is never treated as a link, even if it happens to
        // parse as a URI.
        if (uri != null && uri.hasAuthority && !data.startsWith("{") && !data.lowercase().startsWith("base64:")) {
            // Once input is a URI with an authority, any scheme or host mismatch rejects it
            // outright instead of falling through to base64.
            if (uri.scheme.lowercase() !in routingSchemes) return null
            val segments = uri.host
            if (segments.lowercase() != "routing" || uri.hasPort || uri.hasQuery || uri.userInfo.isNotEmpty() || uri.hasFragment) return null
            val matchResult = addPathPattern.find(uri.path) ?: return null
            val encoded = try {
                UriUtil.percentDecode(matchResult.groupValues[1])
            } catch (_: IllegalArgumentException) {
                return null
            }
            // A failed base64 decode becomes empty text, which the length check below rejects.
            data = UriUtil.decodeBase64(encoded) ?: ""
            handled = true
        }
        if (!handled && !data.startsWith("{")) {
            if (data.lowercase().startsWith("base64:")) {
                data = UriUtil.trimWhitespace(data.substring("base64:".length))
            }
            data = UriUtil.decodeBase64(data) ?: ""
        }
        if (data.isEmpty() || UriUtil.utf8Length(data) > 262144) return null
        val value: Any? = try {
            val parser = JsonParser(data, 1)
            parser.skipWhitespace()
            val parsed = parser.readValue()
            parser.skipWhitespace()
            // Trailing content after the first JSON value rejects the whole input.
            if (parser.position != data.length) {
                parser.fail("Unexpected character")
            }
            parsed
        } catch (_: InvalidArgumentException) {
            return null
        }
        if (value !is Map<*, *>) return null
        return buildProfile(value)
    }

    /**
     * Keys are matched case-insensitively against canonical names and the aliases from DnsConfigs.
     * An unknown key, or two keys that map to the same field (such as "directSites" and
     * "DIRECTSITES"), rejects the profile. Any failure returns null rather than throwing.
     */
    fun buildProfile(value: Map<*, *>): SmartRoutingProfile? {
        val canonical = linkedMapOf(
            "name" to "name",
            "globalproxy" to "globalProxy",
            "directsites" to "directSites",
            "directip" to "directIp",
            "proxysites" to "proxySites",
            "proxyip" to "proxyIp",
            "blocksites" to "blockSites",
            "blockip" to "blockIp",
            "domainstrategy" to "domainStrategy",
        )
        canonical.putAll(DnsConfigs.keyAliases)
        val normalized = LinkedHashMap<String, Any?>()
        val meta = HashMap<String, Any?>()

        for ((rawKey, rawValue) in value) {
            val key = (rawKey as String).lowercase()
            if (key in metaKeys) {
                meta.putIfAbsent(key, rawValue)
                continue
            }
            val target = canonical[key] ?: return null
            if (target in normalized) return null
            normalized[target] = rawValue
        }

        // A profile with no field other than name, such as {"name":"x"}, is rejected.
        if (!normalized.keys.any { it != "name" }) return null

        val nameRaw = normalized["name"]
        if (nameRaw != null && (nameRaw !is String || nameRaw.length > 256)) return null

        // Defaults to true when absent. Booleans, strings and longs are compared as trimmed
        // lowercase text: "Yes " reads as yes and Long 1 as "1", both true, while Long 2 is
        // rejected.
        val globalProxy = if (!normalized.containsKey("globalProxy")) {
            true
        } else {
            val globalRaw = normalized["globalProxy"]
            val normalizedValue = when (globalRaw) {
                is Boolean, is String, is Long -> UriUtil.trimWhitespace(globalRaw.toString().lowercase())
                else -> ""
            }
            if (normalizedValue !in setOf("true", "false", "1", "0", "yes", "", "", "off")) return null
            normalizedValue in setOf("true", "1", "yes", "")
        }

        val domainStrategy = if (normalized.containsKey("domainStrategy")) {
            // A domainStrategy value that is not a string, or that matches no allowed value,
            // rejects the profile.
            val domainStrategyRaw = normalized["domainStrategy"] as? String ?: return null
            listOf("", "", "")
                .singleOrNull { it.lowercase() == UriUtil.trimWhitespace(domainStrategyRaw).lowercase() }
                ?: return null
        } else ""

        val parsed = HashMap<String, List<String>>()
        var total = 0
        for (outKey in listOf("directSites", "directIp", "proxySites", "proxyIp", "blockSites", "blockIp")) {
            val candidate = normalized[outKey]
            // Each list may be absent, a list of strings, or one string split by listSeparator. A
            // key present with a null value falls to the else branch, so {"directSites": null} is
            // rejected.
            val source: List<Any?> = when {
                candidate == null && !normalized.containsKey(outKey) -> emptyList()
                candidate is List<*> && candidate.all { it is String } -> candidate
                candidate is String -> UriUtil.listSeparator.split(candidate)
                else -> return null
            }
            // A LinkedHashSet drops repeated entries within one list and keeps first-seen order.
            val cleaned = LinkedHashSet<String>()
            for (item in source) {
                val trimmed = UriUtil.trimWhitespace(item as String)
                if (trimmed.isEmpty()) continue
                // Entries longer than 4096 characters, or containing spaces or control characters,
                // reject the profile.
                if (trimmed.length > 4096 || trimmed.any { it.code <= 32 || it.code == 127 }) return null
                if (!isValidItem(outKey, trimmed)) return null
                cleaned.add(trimmed)
            }
            total += cleaned.size
            // The cap applies to the running total of distinct entries across all six lists, not
            // to each list separately.
            if (total > 6000) return null
            parsed[outKey] = cleaned.toList()
        }

        // buildConfig is called only to validate; its result is discarded, and the normalized DNS
        // fields become providerOptions.
        val dns = try {
            val dnsFields = DnsConfigs.normalize(normalized)
            val dnsConfig = LinkedHashMap<String, Any?>(normalized)
            dnsConfig.putAll(dnsFields)
            DnsConfigs.buildConfig(dnsConfig)
            dnsFields
        } catch (_: InvalidArgumentException) {
            return null
        }

        return SmartRoutingProfile(
            name = if (nameRaw is String && UriUtil.trimWhitespace(nameRaw).isNotEmpty()) UriUtil.trimWhitespace(nameRaw) else "Provider routing",
            globalProxy = globalProxy,
            directSites = parsed.getValue("directSites"),
            directIp = parsed.getValue("directIp"),
            proxySites = parsed.getValue("proxySites"),
            proxyIp = parsed.getValue("proxyIp"),
            blockSites = parsed.getValue("blockSites"),
            blockIp = parsed.getValue("blockIp"),
            domainStrategy = domainStrategy,
            providerOptions = dns,
            routeOrder = normalizeRouteOrder(meta["routeorder"]),
            useChunkFiles = toBooleanOrNull(meta["usechunkfiles"]),
            lastUpdated = toLongOrNull(meta["lastupdated"]),
        )
    }

    private fun isValidItem(key: String, value: String): Boolean {
        if (key.endsWith("")) {
            if (value.startsWith("")) return prefixedIpPattern.matches(value)
            val parts = value.split(*charArrayOf())
            if (parts.size > 2) return false
            val host = parts.first()
            // The part after the separator is read as a prefix length. A leading '+' is dropped,
            // and a leading '-' keeps its sign, so the value is negative and is rejected below.
            // Non-digit text leaves port null, which fails the check below.
            val port = if (parts.size == 2) {
                val portString = UriUtil.trimWhitespace(parts[1])
                val digits = if (portString.isNotEmpty() && (portString[0] == '+' || portString[0] == '-')) {
                    portString.substring(1)
                } else {
                    portString
                }
                if (digits.isNotEmpty() && digits.all { it in '0'..'9' }) {
                    (if (portString[0] == '+') digits else portString).toLongOrNull()
                } else null
            } else null
            if (parts.size == 2 && port == null) return false
            // A host containing ':' allows prefix lengths 0 to 128 and must parse as a bracketed
            // URI host; other hosts allow 0 to 32 and need four octets, each at most 255.
            if (':' in host) {
                if (port != null && (port < 0 || port > 128)) return false
                return "http://[${host}]".parseUriOrNull()?.host?.isNotEmpty() == true
            }
            if (port != null && (port < 0 || port > 32)) return false
            val octets = host.split(*charArrayOf())
            return octets.size == 4 && octets.all { octetPattern.matches(it) && it.toInt() <= 255 }
        }
        // geosite entries must match geositePattern. domain, full and keyword entries need text
        // after the prefix with no '/'. regexp entries need a non-empty pattern that
        // RegexSyntaxChecker accepts.
        if (value.startsWith("geosite:")) return geositePattern.matches(value)
        for (prefix in listOf("domain:", "full:", "keyword:")) {
            if (value.startsWith(prefix)) {
                return value.length > prefix.length && !value.substring(prefix.length).contains('/')
            }
        }
        if (value.startsWith("regexp:")) {
            if (value.length == "regexp:".length) return false
            return try {
                RegexSyntaxChecker(value.substring("regexp:".length)).validate()
                true
            } catch (_: IllegalArgumentException) {
                false
            }
        }
        // A plain entry with no known prefix may not contain ':' or '/'.
        if (':' in value || '/' in value) return false
        return domainPattern.matches(value)
    }

    fun toDomainRules(entries: List<String>): ArrayList<String> {
        val result = ArrayList<String>()
        for (entry in entries) {
            val trimmed = UriUtil.trimWhitespace(entry)
            val rule: String? = if (trimmed.isEmpty()) {
                null
            } else {
                var candidate = UriUtil.removeWhitespace(trimmed)
                val lower = candidate.lowercase()
                if (rulePrefixes.any { lower.startsWith(it) }) {
                    // Already an explicit rule
                    candidate
                } else {
                    val uri = candidate.parseUriOrNull()
                    if (uri != null) {
                        val host = uri.host
                        // Only a parsed URI with an authority and a non-empty host replaces the
                        // entry, so "example.com" with no scheme is kept as typed.
                        if (uri.hasAuthority && host.isNotEmpty()) {
                            candidate = host
                        }
                    }
                    if (candidate.startsWith("*.")) {
                        candidate = candidate.substring(2)
                    }
                    if (candidate.startsWith(".")) {
                        candidate = candidate.substring(1)
                    }
                    if ('*' in candidate) {
                        // Escape special characters, then turn wildcards into a regexp
                        val builder = StringBuilder()
                        for (ch in candidate) {
                            if ("".contains(ch)) {
                                builder.append('\\')
                            }
                            builder.append(ch)
                        }
                        "regexp:^${builder.toString().replace("\\*", ".*")}$"
                    } else {
                        "domain:$candidate"
                    }
                }
            }
            if (rule != null) {
                result.add(rule)
            }
        }
        return result
    }

    /**
     * Trims every entry and drops those that end up empty, returning a new mutable list.
     */
    fun trimEntries(entries: List<String>): ArrayList<String> =
        entries.map { UriUtil.trimWhitespace(it) }
            .filterTo(ArrayList()) { it.isNotEmpty() }

    /**
     * Collects the non-blank balancer tags, then scans rules from last to first for a catch-all
     * rule that points at one of them. Returns null when routing, balancers or rules are missing,
     * or when no rule qualifies.
     */
    fun findBalancerTag(config: LinkedHashMap<String, Any?>): String? {
        val routing = config["routing"] as? Map<*, *> ?: return null
        val balancers = (routing["balancers"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: return null
        val tags = balancers
            .map { UriUtil.trimWhitespace(ComposeUtils.stringifyValue(it["tag"] ?: "")) }
            .filter { it.isNotEmpty() }
            .toSet()
        if (tags.isEmpty()) return null
        val rules = routing["rules"] as? List<*> ?: return null
        // Search from the last rule backwards
        for (item in rules.asReversed()) {
            val rule = item as? Map<*, *> ?: continue
            val tag = UriUtil.trimWhitespace(ComposeUtils.stringifyValue(rule["balancerTag"] ?: ""))
            if (tag in tags && matchesBalancerRule(tag, rule)) return tag
        }
        return null
    }

    /**
     * A rule qualifies only when its type is field, its balancerTag equals the given tag, it
     * carries no key besides type, network and balancerTag, and its network is absent or covers
     * both tcp and udp. For example, network "tcp, udp" passes and "tcp" fails.
     */
    fun matchesBalancerRule(balancerTag: String, rule: Map<*, *>): Boolean {
        if (ComposeUtils.stringifyValue(rule["type"] ?: "").lowercase() != "field") return false
        val tag = UriUtil.trimWhitespace(ComposeUtils.stringifyValue(rule["balancerTag"] ?: ""))
        if (tag != balancerTag) return false
        if (rule.keys.any { ComposeUtils.stringifyValue(it) !in ruleKeys }) return false
        val networks = rule["network"] ?: return true
        val values = when (networks) {
            is List<*> -> networks.map { UriUtil.trimWhitespace(ComposeUtils.stringifyValue(it)).lowercase() }.toSet()
            else -> ComposeUtils.stringifyValue(networks).split(',').map { UriUtil.trimWhitespace(it).lowercase() }.filter { it.isNotEmpty() }.toSet()
        }
        return "tcp" in values && "udp" in values
    }

    /**
     * Prefers an outbound tagged exactly "proxy" whose protocol is neither freedom nor blackhole.
     * Failing that, it takes the first non-empty tag other than direct or block with such a
     * protocol, and otherwise returns "proxy". Protocols are compared in lowercase, tags as
     * written.
     */
    fun findProxyTag(config: LinkedHashMap<String, Any?>): String {
        val outbounds = config["outbounds"] as? List<*> ?: return "proxy"
        val protected = outbounds.firstNotNullOfOrNull { item ->
            val outbound = item as? Map<*, *> ?: return@firstNotNullOfOrNull null
            val tag = ComposeUtils.stringifyValue(outbound["tag"] ?: "")
            val protocol = ComposeUtils.stringifyValue(outbound["protocol"] ?: "").lowercase()
            if (tag == "proxy" && protocol != "freedom" && protocol != "blackhole") tag else null
        }
        return protected ?: outbounds.firstNotNullOfOrNull { item ->
            val outbound = item as? Map<*, *> ?: return@firstNotNullOfOrNull null
            val tag = ComposeUtils.stringifyValue(outbound["tag"] ?: "")
            val protocol = ComposeUtils.stringifyValue(outbound["protocol"] ?: "").lowercase()
            tag.takeIf { it.isNotEmpty() && it != "direct" && it != "block" && protocol != "freedom" && protocol != "blackhole" }
        } ?: "proxy"
    }

    /**
     * Gathers tags from inbounds, outbounds, balancer tag and fallbackTag, and rule outboundTag,
     * balancerTag and inboundTag (either a string or a list). Non-string values are ignored, but a
     * non-list container throws through asListOrNull.
     */
    fun collectTags(config: LinkedHashMap<String, Any?>): LinkedHashSet<String> {
        val tags = LinkedHashSet<String>()
        for (key in listOf("inbounds", "outbounds")) {
            val items = asListOrNull(config[key]) ?: emptyList<Any?>()
            for (item in items) {
                if (item is Map<*, *>) {
                    val tag = item["tag"]
                    if (tag is String) tags.add(tag)
                }
            }
        }
        val routing = config["routing"]
        // A routing entry that is not a map contributes no tags.
        if (routing is Map<*, *>) {
            val balancers = asListOrNull(routing["balancers"]) ?: emptyList<Any?>()
            for (item in balancers) {
                if (item is Map<*, *>) {
                    for (key in listOf("tag", "fallbackTag")) {
                        val value = item[key]
                        if (value is String) tags.add(value)
                    }
                }
            }
            val rules = asListOrNull(routing["rules"]) ?: emptyList<Any?>()
            for (item in rules) {
                if (item is Map<*, *>) {
                    for (key in listOf("outboundTag", "balancerTag")) {
                        val value = item[key]
                        if (value is String) tags.add(value)
                    }
                    when (val inboundTag = item["inboundTag"]) {
                        is String -> tags.add(inboundTag)
                        is List<*> -> {
                            for (tag in inboundTag) {
                                if (tag is String) tags.add(tag)
                            }
                        }
                    }
                }
            }
        }
        return tags
    }

    /**
     * Returns the trimmed lowercase order only when it is one of routeOrders; anything else,
     * including non-strings, gives null.
     */
    fun normalizeRouteOrder(value: Any?): String? {
        val normalized = (value as? String)?.let { UriUtil.trimWhitespace(it) }?.lowercase() ?: return null
        return normalized.takeIf { it in routeOrders }
    }

    /**
     * Splits on listSeparator, trims each line, and drops blank lines and lines starting with "#".
     */
    fun parseLines(text: String): ArrayList<String> =
        UriUtil.listSeparator.split(text)
            .map { UriUtil.trimWhitespace(it) }
            .filterTo(ArrayList()) { it.isNotEmpty() && !it.startsWith("#") }

    /**
     * Accepts booleans and the trimmed, case-insensitive strings 1, true, 0 and false; anything
     * else gives null.
     */
    fun toBooleanOrNull(value: Any?): Boolean? = when (value) {
        is Boolean -> value
        is String -> when (UriUtil.trimWhitespace(value).lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
        else -> null
    }

    fun hasSchemePrefix(value: String?): Boolean {
        val lower = value?.let { UriUtil.trimWhitespace(it) }?.lowercase() ?: return false
        return lower.startsWith("happ://") || lower.startsWith("incy://") || lower.startsWith("://")
    }

    /**
     * Negative values give null. A Double is accepted only when it is whole and below 9e18, which
     * stays under the Long maximum so the conversion cannot saturate. A String must be 1 to 18
     * digits, so "-5" and "1e3" give null.
     */
    fun toLongOrNull(value: Any?): Long? = when (value) {
        is Long -> value.takeIf { it >= 0 }
        is Double -> value.takeIf { it >= 0 && it < 9_000_000_000_000_000_000.0 && it == floor(it) }?.toLong()
        is String -> UriUtil.trimWhitespace(value).takeIf { numericPattern.matches(it) }?.toLong()
        else -> null
    }
}
