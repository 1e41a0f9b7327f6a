/*
 * Checks Xray JSON configurations and turns them into share links or stored profiles for a
 * subscription. isValidXrayConfig accepts only one exact generated shape: a pool of outbounds
 * tagged dodo_pool_N behind a single leastPing balancer, with a burst observatory.
 * isConvertibleConfig and collectLinks run input through ConfigNormalizer and validateConfig, then
 * build a link with buildProfileLink or buildShareLink. collectLinks walks arbitrary subscription
 * content recursively and unwraps embedded or base64 JSON. It records plain share links and whole
 * profiles in caller-owned collections, using those collections to drop duplicates. Most
 * rejections go through fail, which throws XrayRuntimeException, and the two public predicates
 * turn any exception into false.
 */
package app.subscription

import app.entries.HeaderEntry
import app.json.JsonParser
import app.layout.XrayRuntimeException
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.math.floor

/**
 * Holds no mutable state; everything a call accumulates lives in the collections its caller passes
 * in.
 */
object XrayConfigConverter {
    /**
     * Protocols for which validateConfig demands a settings map and runs endpoint checks; callers
     * lowercase the protocol before testing membership.
     */
    val SUPPORTED_PROTOCOLS = setOf("vless", "vmess", "trojan", "shadowsocks", "hysteria", "socks", "http", "masque")
    /**
     * Outbound protocols that validateConfig accepts without settings checks; protocolAlias maps
     * none of them, so buildShareLink never produces a link for them.
     */
    val SPECIAL_OUTBOUND_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")
    /**
     * Transport names accepted for streamSettings method or network after lowercasing; the match
     * is exact, so any spelling not listed here makes validateConfig fail.
     */
    val KNOWN_NETWORKS = setOf(
        "tcp", "raw", "",
        "websocket", "", "httpupgrade", "",
        "splithttp", "", "", "hysteria", "masque", "xdrive"
    )

    /**
     * Returns true only for the generated pool layout: top-level keys exactly outbounds, routing
     * and burstObservatory, 2 to 32 outbounds tagged by position, one balancer over the dodo_pool_
     * prefix, one routing rule and a fixed ping configuration. Any exception during parsing or
     * checking yields false.
     */
    fun isValidXrayConfig(configJson: String): Boolean {
        // Families that protocolAlias must return for an outbound to count as a pool member.
        val tokens = setOf("vless", "vmess", "trojan", "ss", "")
        // Empty input, or input longer than 524288 UTF-16 characters, is rejected before any
        // parsing work.
        if (configJson.isNotEmpty() && configJson.length <= 524288) {
            try {
                // readJson rejects trailing content; a root that is not an object casts to null
                // and ends in false.
                val map = readJson(configJson) as? Map<*, *>
                if (map != null) {
                    val root = map.toStringKeyMap()
                    // An exact key match means any extra top-level section, such as inbounds or
                    // dns, rejects the config.
                    if (hasExactKeys(root, setOf("outbounds", "routing", "burstObservatory"))) {
                        val outbounds = root["outbounds"]
                        // The pool must contain between 2 and 32 outbounds inclusive.
                        if (outbounds is List<*> && outbounds.size >= 2 && outbounds.size <= 32) {
                            var commonFamily: String? = null
                            // forEachIndexed is inline, so each return false inside the lambda
                            // leaves isValidXrayConfig itself rather than only the current
                            // iteration.
                            outbounds.forEachIndexed { index, value ->
                                if (value !is Map<*, *>) return false
                                val outbound = value.toStringKeyMap()
                                // Any key outside this set disqualifies the outbound.
                                val permitted = setOf("tag", "protocol", "settings", "streamSettings", "")
                                if (outbound.keys.any { it !in permitted }) return false
                                // Tags must follow list position: the third outbound must be
                                // tagged dodo_pool_2. A reordered pool therefore fails, and so
                                // does an outbound without a settings object.
                                if (outbound["tag"].toTrimmedStringOrNull() != "dodo_pool_$index" ||
                                    outbound["settings"] !is Map<*, *>
                                ) return false
                                // A missing or blank protocol rejects the outbound. protocolAlias
                                // maps spellings to a family, for example shadowsocks to ss, and
                                // accepts hysteria only when isHysteria2Outbound agrees.
                                val protocol = outbound["protocol"].toTrimmedStringOrNull() ?: return false
                                val family = protocolAlias(protocol.lowercase(), outbound)
                                if (family !in tokens) return false
                                if (commonFamily == null) commonFamily = family
                                val stream = outbound["streamSettings"]
                                // streamSettings is optional, but when present it must be an
                                // object and must not carry sockopt.
                                if (stream != null &&
                                    (stream !is Map<*, *> || stream.containsKey("sockopt"))
                                ) return false
                                val extra = outbound[""]
                                if (extra != null && extra !is Map<*, *>) return false
                            }
                            // toStringKeyMap gives an empty map for a missing or non-object
                            // routing value, so the exact-key check fails instead of throwing.
                            val routing = root["routing"].toStringKeyMap()
                            if (hasExactKeys(routing, setOf("domainStrategy", "balancers", "rules")) &&
                                routing["domainStrategy"] == ""
                            ) {
                                val balancers = routing["balancers"]
                                // Exactly one balancer is allowed.
                                if (balancers is List<*> && balancers.size == 1) {
                                    val balancer = balancers.single().toStringKeyMap()
                                    // Selectors are compared as serialized JSON, so the selector
                                    // must be exactly a one-element list ["dodo_pool_"]. The
                                    // strategy type must be leastPing and the fallback must be the
                                    // first pool outbound.
                                    if (hasExactKeys(balancer, setOf("tag", "selector", "strategy", "fallbackTag")) &&
                                        balancer["tag"] == "dodo_balancer" &&
                                        balancer["selector"].toJsonString() == listOf("dodo_pool_").toJsonString() &&
                                        balancer["strategy"].toStringKeyMap()["type"].toTrimmedStringOrNull() == "leastPing" &&
                                        balancer["fallbackTag"] == "dodo_pool_0"
                                    ) {
                                        val rules = routing["rules"]
                                        // Exactly one rule is allowed, and it must be an object
                                        // that passes isDodoBalancerRule.
                                        if (rules is List<*> && rules.size == 1 && rules.single() is Map<*, *> &&
                                            isDodoBalancerRule(rules.single().toStringKeyMap())
                                        ) {
                                            val burst = root["burstObservatory"].toStringKeyMap()
                                            // The observatory must probe the same prefix the
                                            // balancer selects from, again compared as serialized
                                            // JSON.
                                            if (hasExactKeys(burst, setOf("subjectSelector", "pingConfig")) &&
                                                burst["subjectSelector"].toJsonString() == listOf("dodo_pool_").toJsonString()
                                            ) {
                                                val ping = burst["pingConfig"].toStringKeyMap()
                                                // pingConfig must have exactly these five keys. The
                                                // destination must be one fixed probe URL, and
                                                // sampling is compared numerically through
                                                // jsonNumberEquals rather than by type.
                                                if (hasExactKeys(
                                                        ping,
                                                        setOf("destination", "connectivity", "interval", "sampling", "timeout")
                                                    ) &&
                                                    ping["destination"] == "https://www.gstatic.com/generate_204" &&
                                                    ping["connectivity"] == "" &&
                                                    ping["interval"] == "" &&
                                                    ping["sampling"].jsonNumberEquals(2L) &&
                                                    ping["timeout"] == ""
                                                ) {
                                                    return true
                                                }
                                            }
                                            // Reached when the observatory section does not match,
                                            // after the rule checks have passed.
                                            return false
                                        }
                                    }
                                    return false
                                }
                            }
                            // A shared exit for an outbound list of the wrong size or a routing
                            // block that does not match.
                            return false
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return false
    }

    /**
     * Equal sizes plus every map key being in the set means the key sets are identical. For
     * example, map keys {a, b} against the set {a, b, c} fail on size alone.
     */
    private fun hasExactKeys(map: LinkedHashMap<String, Any?>, keys: Set<String>): Boolean =
        map.size == keys.size && map.keys.all { it in keys }

    /**
     * Accepts the single pool rule: type field in any case, balancerTag dodo_balancer, and no keys
     * beyond type, network and balancerTag.
     */
    private fun isDodoBalancerRule(rule: LinkedHashMap<String, Any?>): Boolean {
        if (rule["type"].toTrimmedStringOrNull()?.lowercase() != "field" ||
            rule["balancerTag"].toTrimmedStringOrNull() != "dodo_balancer"
        ) return false
        // This runs after the type and tag checks, so a rule missing those fails before its extra
        // keys are examined.
        if (rule.keys.any { it !in setOf("type", "network", "balancerTag") }) return false
        // A rule without a network key matches all traffic and is accepted.
        val network = rule["network"] ?: return true
        // A list is normalized element by element, and a string is split on commas. For example,
        // "TCP, udp" becomes {tcp, udp} and passes, while "tcp" alone fails because both protocols
        // are required.
        val parts = if (network is List<*>) {
            network.map { it.toDisplayString().trimJsonWhitespace().lowercase() }.toSet()
        } else {
            network.toDisplayString().split(',')
                .map { it.trimJsonWhitespace().lowercase() }
                .filter { it.isNotEmpty() }
                .toSet()
        }
        return "tcp" in parts && "udp" in parts
    }

    /**
     * Maps an already lowercased protocol name to the family that buildShareLink and
     * isValidXrayConfig switch on. A null result means no link can be built, and isValidXrayConfig
     * treats it as a rejection.
     */
    private fun protocolAlias(protocol: String, outbound: LinkedHashMap<String, Any?>): String? = when (protocol) {
        "shadowsocks" -> "ss"
        "trojan" -> "trojan"
        "hysteria2" -> ""
        "hysteria" -> if (isHysteria2Outbound(outbound)) "" else null
        "ss" -> "ss"
        "" -> ""
        "vless" -> "vless"
        "vmess" -> "vmess"
        else -> null
    }

    /**
     * True when the config parses, survives normalization and validation, carries top-level
     * settings and yields a profile link. Any exception along the way gives false.
     */
    fun isConvertibleConfig(configJson: String): Boolean {
        // The character check is cheap and comes first. The UTF-8 check still matters because one
        // UTF-16 character can encode to as many as three bytes.
        if (configJson.length <= 2097152 && configJson.utf8ByteLength() <= 2097152L) {
            try {
                val map = parseJsonValue(configJson) as? Map<*, *>
                if (map != null) {
                    // Keys must be strings both before and after normalization; otherwise
                    // requireStringKeyMap fails.
                    val normalized = requireStringKeyMap(ConfigNormalizer.normalizeConfig(requireStringKeyMap(map)))
                    // The normalized map is validated at depth 0 before the structural checks.
                    Validator(3).validate(0, normalized)
                    // A config made only of outbounds gets no profile; collectLinks turns such a
                    // config into separate share links, so it is not convertible here.
                    if (hasTopLevelSettings(normalized)) {
                        validateConfig(normalized, null)
                        // Called only so that its exceptions can reject the config; the returned
                        // link is discarded.
                        buildProfileLink(normalized)
                        return true
                    }
                }
            } catch (_: Exception) {
            }
        }
        return false
    }

    /**
     * Recursively walks decoded subscription content. Strings are unwrapped when they hold JSON,
     * split when they hold several JSON lines, and otherwise scanned for share links. Lists are
     * walked element by element. Maps become a stored profile, per-outbound share links, a single
     * node link, or containers whose values are walked. depth grows by one per nesting level and
     * is passed to validator. headers keeps discovery order, holding a hash for each profile and a
     * link for each share link.
     */
    fun collectLinks(
        validator: Validator,
        visitedText: HashSet<String>,
        links: ArrayList<XrayProfile>,
        headers: ArrayList<HeaderEntry>,
        uniqueLinks: LinkedHashSet<String>,
        value: Any?,
        depth: Int
    ) {
        if (value is String) {
            // unwrapEmbeddedJson returns the very same instance when nothing parsed, so the
            // identity test distinguishes a parsed Map or List from an unchanged string.
            val nested = unwrapEmbeddedJson(value)
            if (nested !== value) {
                val nextDepth = depth + 1
                // The unwrapped structure is validated at the deeper depth before it is walked.
                validator.validate(nextDepth, nested)
                collectLinks(validator, visitedText, links, headers, uniqueLinks, nested, nextDepth)
                return
            }
            val text = value.trimJsonWhitespace()
            // Handles text with one JSON document per line. It is split only when it has more than
            // one non-blank line and at least one of them starts like JSON; each line is then
            // handled on its own.
            if ('\n' in text) {
                val lines = NEWLINE_REGEX.split(text)
                    .map { it.trimJsonWhitespace() }
                    .filter { it.isNotEmpty() }
                // Single-line text, or text with no JSON-looking line, falls through and is
                // scanned as a whole for links.
                if (lines.size > 1 && lines.any { it.startsWith("{") || it.startsWith("[") }) {
                    lines.forEach {
                        collectLinks(validator, visitedText, links, headers, uniqueLinks, it, depth + 1)
                    }
                    return
                }
            }
            // Text that still looks like JSON at this point, either raw or after base64 decoding,
            // failed to parse as JSON in unwrapEmbeddedJson. It is rejected rather than mined for
            // links.
            val decoded = decodeBase64Payload(text)?.trimJsonWhitespace()
            if (text.startsWith("{") || text.startsWith("[") ||
                decoded != null && decoded.startsWith("{") || decoded != null && decoded.startsWith("[")
            ) fail()
            // Links are extracted from the untrimmed original. uniqueLinks.add returns false for a
            // repeat, so each link is recorded once across the whole walk.
            ProxyLinkParser.extractLinks(value).forEach { link ->
                if (uniqueLinks.add(link)) headers.add(HeaderEntry(null, link))
            }
        } else if (value is List<*>) {
            value.forEach { collectLinks(validator, visitedText, links, headers, uniqueLinks, it, depth + 1) }
        } else if (value is Map<*, *>) {
            // Objects with non-string keys abort the walk through fail.
            val map = requireStringKeyMap(value)
            val normalized = requireStringKeyMap(ConfigNormalizer.normalizeConfig(map))
            // Any object with an outbounds key is treated as a config, and its outbounds must be a
            // list.
            if (normalized.containsKey("outbounds")) {
                val outbounds = normalized["outbounds"] as? List<*> ?: fail()
                if (hasTopLevelSettings(normalized)) {
                    // The original, un-normalized map is passed as the source, so the stored JSON
                    // keeps the input's own form.
                    val configJson = validateConfig(normalized, map)
                    // Hashing the key-sorted copy means the same config written in a different key
                    // order is stored only once.
                    val hash = sha256Hex(normalizeJson(normalized).toJsonString())
                    // A repeat hash adds nothing and ends this branch quietly.
                    if (visitedText.add(hash)) {
                        // At most 128 distinct profiles are kept; a 129th aborts the entire walk
                        // instead of being skipped.
                        if (links.size >= 128) fail()
                        headers.add(HeaderEntry(hash, null))
                        val fullLink = buildProfileLink(normalized)
                        // The remark comes from the config when present, otherwise from the built
                        // link, with "Xray profile" as the default.
                        links.add(
                            XrayProfile(
                                hash,
                                extractRemark(normalized) ?: ProxyLinkParser.getRemark(fullLink, "Xray profile"),
                                fullLink,
                                fullLink,
                                configJson
                            )
                        )
                        return
                    }
                } else {
                    // A plain outbound list is split into one share link per outbound. A
                    // non-object item fails, while outbounds that yield no link, such as freedom,
                    // are skipped.
                    for (item in outbounds) {
                        if (item !is Map<*, *>) fail()
                        val outbound = requireStringKeyMap(item)
                        // The name is chosen from the outbound's remarks, then its tag, then the
                        // config-level remark.
                        val name = outbound["remarks"].toTrimmedStringOrNull()
                            ?: outbound["tag"].toTrimmedStringOrNull()
                            ?: extractRemark(normalized)
                        val link = buildShareLink(name, outbound)
                        if (link != null && uniqueLinks.add(link)) headers.add(HeaderEntry(null, link))
                    }
                }
            } else if (!normalized.containsKey("protocol") &&
                (!normalized.containsKey("type") ||
                        !normalized.containsKey("server") && !normalized.containsKey("server_port"))
            ) {
                normalized.values.forEach { item ->
                    collectLinks(validator, visitedText, links, headers, uniqueLinks, item, depth + 1)
                }
            } else {
                // A single node is named from remarks or tag. If buildShareLink returns null,
                // nothing is recorded.
                val name = normalized["remarks"].toTrimmedStringOrNull()
                    ?: normalized["tag"].toTrimmedStringOrNull()
                val link = buildShareLink(name, normalized)
                if (link != null && uniqueLinks.add(link)) headers.add(HeaderEntry(null, link))
            }
        }
    }

    /**
     * Returns the first key in this order whose value is a non-blank string, trimmed. Values that
     * are not strings are passed over.
     */
    fun extractRemark(map: LinkedHashMap<String, Any?>): String? {
        listOf("remarks", "remark", "name", "").forEach { key ->
            when (val value = map[key]) {
                is String -> {
                    val trimmed = value.trimJsonWhitespace()
                    if (trimmed.isNotEmpty()) return trimmed
                }
            }
        }
        return null
    }

    /**
     * Accepts an optional case-insensitive base64: prefix, whitespace anywhere and URL-safe
     * characters, and restores padding. It returns null for text that does not match the pattern,
     * for empty text, and for bytes that are not valid UTF-8.
     */
    fun decodeBase64Payload(value: String): String? {
        var text = value.trimJsonWhitespace()
        if (text.lowercase().startsWith("base64:")) {
            // 7 is the length of the base64: prefix.
            text = text.substring(7).trimJsonWhitespace()
        }
        // Removes inner whitespace, such as line-wrapped base64, before the pattern check.
        if (text.any { it.isJsonWhitespace() }) {
            text = text.filterNot { it.isJsonWhitespace() }
        }
        if (!BASE64_REGEX.matches(text)) return null
        // Maps the URL-safe alphabet onto the standard one.
        val normalized = text.replace('-', '+').replace('_', '/')
        if (normalized.isEmpty()) return null
        // Pads to a multiple of four: a 10-character body has remainder 2, so "==" is added to
        // make 12.
        val padding = normalized.length % 4
        val padded = if (padding != 0) normalized + "=".repeat(4 - padding) else normalized
        // Decoding and strict UTF-8 errors are both turned into null.
        return try {
            decodeBase64(padded).decodeUtf8Strict()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Non-strings pass through untouched. A string is tried first as direct JSON, then as base64
     * holding JSON. On failure the same string instance comes back, which collectLinks relies on.
     */
    fun unwrapEmbeddedJson(value: Any?): Any? {
        if (value !is String) return value
        val trimmed = value.trimJsonWhitespace()
        parseEmbeddedJson(trimmed)?.let { return it }
        val decoded = decodeBase64Payload(trimmed) ?: return value
        return parseEmbeddedJson(decoded.trimJsonWhitespace()) ?: value
    }

    private fun parseEmbeddedJson(text: String): Any? {
        // By operator precedence this reads: shorter than 2, or neither brace-wrapped nor
        // bracket-wrapped. Mismatched text such as "{]" is therefore never parsed.
        if (text.length < 2 || !(text.startsWith("{") && text.endsWith("}")) &&
            !(text.startsWith("[") && text.endsWith("]"))
        ) return null
        try {
            val parsed = readJson(text)
            // Scalars are dropped, so only objects and arrays count as embedded JSON; parse errors
            // also give null.
            if (parsed is Map<*, *> || parsed is List<*>) return parsed
        } catch (_: Exception) {
        }
        return null
    }

    // Parses the whole text as one JSON value; trailing content is rejected.
    private fun readJson(text: String): Any? {
        val parser = JsonParser(text, 2)
        parser.skipWhitespace()
        val value = parser.readValue(0)
        parser.skipWhitespace()
        // Input such as "{} x" has content after the value and fails here.
        if (parser.position != text.length) JsonParser.failTrailingData()
        return value
    }

    /**
     * Only Long values qualify. A Double such as 443.0 or a string such as "443" is rejected, even
     * though toLongOrNull would accept both.
     */
    fun isValidPort(value: Any?): Boolean = value is Long && value in 1..65535L

    /**
     * Throws through fail on the first violation and otherwise returns the serialized JSON of
     * sourceMap, or of configMap when no source is given. It checks top-level section types, each
     * outbound's protocol, tag, settings, transport and endpoint, that tag references exist and do
     * not form cycles, that tags reserved by api or metrics are not reachable, and routing limits.
     */
    fun validateConfig(configMap: LinkedHashMap<String, Any?>, sourceMap: LinkedHashMap<String, Any?>?): String {
        Validator(3).validate(0, configMap)
        val normalizedJson = (sourceMap ?: configMap).toJsonString()
        // The serialized form is capped at 2097152 UTF-8 bytes.
        if (normalizedJson.utf8ByteLength() > 2097152L) fail()
        val list = configMap["outbounds"]
        // Between 1 and 256 outbounds are required.
        if (list !is List<*> || list.isEmpty() || list.size > 256) fail()
        // Each listed section is optional, but when it is present it must be an object.
        listOf("dns", "transport", "observatory", "burstObservatory", "policy", "stats", "api", "metrics", "log")
            .forEach { if (configMap[it] != null && configMap[it] !is Map<*, *>) fail() }
        val environment = configMap["env"]
        if (environment != null) {
            if (environment !is Map<*, *>) fail()
            // Each env entry needs a non-empty string name without '=' or NUL, and a value that is
            // null or a string without NUL.
            for ((name, value) in environment) {
                if (name is String && name.isNotEmpty() && '=' !in name && '\u0000' !in name &&
                    (value == null || value is String && '\u0000' !in value)
                ) continue
                fail()
            }
        }
        val version = configMap["version"]
        if (version != null) {
            if (version !is Map<*, *>) fail()
            for (key in listOf("min", "max")) {
                // version.min and version.max are optional, but when present they must be strings.
                if (version[key] != null && version[key] !is String) fail()
            }
        }
        // Any non-null reverse section rejects the config.
        if (configMap["reverse"] != null) fail()
        if (configMap["inbounds"] != null) {
            val inbounds = configMap["inbounds"]
            if (inbounds !is List<*>) fail()
            if (!inbounds.all { it is Map<*, *> }) fail()
        }
        // fakedns may be a list or an object.
        if (configMap["fakedns"] != null && configMap["fakedns"] !is List<*> && configMap["fakedns"] !is Map<*, *>) fail()
        // tags holds each outbound's non-empty tag once, in order. dependencies maps a tag to the
        // tags it references, and referenced collects every tag mentioned anywhere.
        val tags = LinkedHashSet<String>()
        val dependencies = HashMap<String, Set<String>>()
        val referenced = HashSet<String>()
        for (item in list) {
            if (item !is Map<*, *>) fail()
            val outbound = requireStringKeyMap(item)
            val protocolValue = outbound["protocol"]
            // The protocol must be a string that is a member of one of the two sets, ignoring
            // case.
            if (protocolValue !is String) fail()
            if (protocolValue.lowercase() !in SUPPORTED_PROTOCOLS &&
                protocolValue.lowercase() !in SPECIAL_OUTBOUND_PROTOCOLS
            ) fail()
            // A non-string tag fails, and an empty tag counts as untagged. Two outbounds with the
            // same non-empty tag fail.
            val tag = outbound["tag"].asNonEmptyString()
            if (tag != null && !tags.add(tag)) fail()
            if (outbound["settings"] != null && outbound["settings"] !is Map<*, *>) fail()
            // Supported protocols, unlike the special ones, must carry a settings object.
            if (protocolValue.lowercase() in SUPPORTED_PROTOCOLS) {
                if (outbound["settings"] !is Map<*, *>) fail()
                val settings = requireStringKeyMap(outbound["settings"])
                val protocol = (outbound["protocol"] as String).lowercase()
                val streamValue = outbound["streamSettings"]
                if (streamValue != null) {
                    if (streamValue !is Map<*, *>) fail()
                    // method and network must be strings if present. method takes precedence when
                    // both are given.
                    for (key in listOf("network", "method")) {
                        val field = streamValue[key]
                        if (field != null && field !is String) fail()
                    }
                    val network = streamValue["method"] ?: streamValue["network"]
                    if (network != null) {
                        if ((network as String).lowercase() !in KNOWN_NETWORKS) fail()
                    }
                    // The masque transport is allowed only on masque outbounds. xdrive is allowed
                    // only on vless, and its service must not be local.
                    if (network != null && (network as String).lowercase() == "masque" && protocol != "masque") fail()
                    if (network != null && (network as String).lowercase() == "xdrive") {
                        if (protocol != "vless") fail()
                        val xdrive = streamValue["xdriveSettings"] as? Map<*, *>
                        if (xdrive?.get("service") == "local") fail()
                    }
                    val security = streamValue["security"]
                    if (security != null) {
                        if (security !is String) fail()
                        // security must be one of the listed values, ignoring case.
                        if (security.lowercase() !in setOf("", "none", "tls", "reality")) fail()
                    }
                }
                when (protocol) {
                    "shadowsocks", "trojan" -> {
                        // parseServer takes host and port from the first servers entry or from
                        // settings. The port must be a Long from 1 to 65535, and a servers list
                        // must hold exactly one entry.
                        val endpoint = parseServer(outbound)
                        if (endpoint == null || endpoint.host.isEmpty() || !isValidPort(endpoint.port)) fail()
                        if (settings["servers"] is List<*>) {
                            if ((settings["servers"] as List<*>).size != 1) fail()
                        }
                    }

                    "masque" -> {
                        // masque needs a non-empty address, a valid port and a masque transport,
                        // so a masque outbound without streamSettings fails.
                        val stream = outbound["streamSettings"] as? Map<*, *>
                        val network = (stream?.get("method") ?: stream?.get("network")) as? String
                        if (!(settings["address"] is String && (settings["address"] as String).isNotEmpty() &&
                                    isValidPort(settings["port"]) && network?.lowercase() == "masque")
                        ) fail()
                    }

                    "hysteria" -> if (!isHysteria2Outbound(outbound)) fail()

                    "http", "socks" -> {
                        // Flat settings with an address are treated as one server; otherwise
                        // servers must be a list with exactly one entry.
                        val servers =
                            if (settings["address"] is String) listOf(settings) else settings["servers"]
                        if (servers !is List<*> || servers.size != 1) fail()
                        for (server in servers) {
                            if (server is Map<*, *> && server["address"] is String &&
                                (server["address"] as String).isNotEmpty() && isValidPort(server["port"])
                            ) continue
                            fail()
                        }
                    }

                    "vless", "vmess" -> {
                        // The flat form needs an address, a valid port and one more non-empty
                        // string field in settings.
                        if (settings["address"] is String) {
                            if (!((settings["address"] as String).isNotEmpty() &&
                                        isValidPort(settings["port"]) && settings[""] is String &&
                                        (settings[""] as String).isNotEmpty())
                            ) fail()
                        } else {
                            // The vnext form needs exactly one server with exactly one user, plus
                            // the address, port and user-field checks.
                            val vnext = settings["vnext"]
                            if (vnext !is List<*> || vnext.size != 1 || vnext.single() !is Map<*, *>) fail()
                            val server = vnext.single() as Map<*, *>
                            val users = server["users"]
                            if (!(users is List<*> && users.size == 1 && users.single() is Map<*, *> &&
                                        server["address"] is String && (server["address"] as String).isNotEmpty() &&
                                        isValidPort(server["port"]) &&
                                        (users.single() as Map<*, *>)[""] is String &&
                                        ((users.single() as Map<*, *>)[""] as String).isNotEmpty())
                            ) fail()
                        }
                    }
                }
            }
            // The tags that ConfigNormalizer.collectProxyTags reports serve two purposes: each
            // must exist, and each becomes a dependency edge for cycle detection.
            val proxyTags = ConfigNormalizer.collectProxyTags(LinkedHashMap(outbound)).mapTo(LinkedHashSet()) { it as String }
            referenced.addAll(proxyTags)
            // An untagged outbound still contributes references but adds no node to the graph.
            if (tag != null) dependencies[tag] = proxyTags
        }
        val transport = configMap["transport"] as? Map<*, *>
        if (transport != null) {
            // Tags found in the top-level transport's sockopt must also name existing outbounds.
            referenced.addAll(
                ConfigNormalizer.collectSockoptTags(
                    ConfigNormalizer.normalizeStreamSettings(requireStringKeyMap(transport), 0),
                    0
                ).map { it as String }
            )
        }
        // Every referenced tag must belong to some outbound; a reference to a tag that no outbound
        // carries fails.
        if (!tags.containsAll(referenced)) fail()
        // apiTags collects tags reserved by the api and metrics sections, which no outbound,
        // selector or fallback may match.
        val apiTags = LinkedHashSet<String>()
        val api = configMap["api"] as? Map<*, *>
        if (api != null) {
            val tag = api["tag"].asNonEmptyString()
            // api needs a non-empty tag, and listen must be a string when present. Whether the tag
            // is reserved depends on listen.
            if (tag == null || api["listen"] != null && api["listen"] !is String) fail()
            if (api["listen"] == null || api["listen"] == "") apiTags.add(tag)
        }
        val metrics = configMap["metrics"] as? Map<*, *>
        if (metrics != null) {
            val tag = metrics["tag"].asNonEmptyString()
            val listen = metrics["listen"]
            if (listen != null && listen !is String) fail()
            // metrics needs a tag unless listen is set, and reserves "Metrics" when it has no tag.
            if (tag == null && (listen == null || listen == "")) fail()
            apiTags.add(tag ?: "Metrics")
        }
        if (tags.any { it in apiTags }) fail()
        val visitState = HashSet<String>()
        val ancestors = HashSet<String>()
        // Running from every tag covers disconnected parts of the graph, and visitState keeps each
        // tag from being walked twice.
        for (tag in tags) visitDependencies(visitState, ancestors, dependencies, tag)
        for (key in listOf("observatory", "burstObservatory")) {
            val value = configMap[key]
            if (value is Map<*, *> && value["subjectSelector"] != null) {
                // A string selector is split on commas. Because selectors match by prefix, a
                // selector "Met" would collide with the reserved tag "Metrics" and fail.
                val selectors = value["subjectSelector"].asStringList()
                if (selectors.size > 256) fail()
                for (apiTag in apiTags) {
                    for (prefix in selectors) if (apiTag.startsWith(prefix)) fail()
                }
            }
        }
        val routingValue = configMap["routing"]
        if (routingValue != null) {
            if (routingValue !is Map<*, *>) fail()
            val routingMap = requireStringKeyMap(routingValue)
            val balancers = routingMap["balancers"] ?: emptyList<Any?>()
            val rules = routingMap["rules"] ?: emptyList<Any?>()
            // Missing lists default to empty. The caps are 128 balancers and 2048 rules.
            if (balancers !is List<*> || rules !is List<*> || balancers.size > 128 || rules.size > 2048) fail()
            val balancerTags = HashSet<String>()
            for (item in balancers) {
                if (item !is Map<*, *>) fail()
                val balancer = requireStringKeyMap(item)
                val tag = balancer["tag"].asNonEmptyString()
                // Every balancer needs a unique, non-empty tag.
                if (tag == null || !balancerTags.add(tag)) fail()
                val selector = balancer["selector"].asStringList()
                // A selector needs 1 to 256 prefixes, and none may be a prefix of a reserved tag.
                if (selector.isEmpty() || selector.size > 256) fail()
                for (apiTag in apiTags) {
                    for (prefix in selector) if (apiTag.startsWith(prefix)) fail()
                }
                // At most 256 outbound tags may be matched by a balancer's selector prefixes.
                val matchCount = tags.count { stableTag -> selector.any { stableTag.startsWith(it) } }
                if (matchCount > 256) fail()
                val fallbackTag = balancer["fallbackTag"].asNonEmptyString()
                if (fallbackTag != null && fallbackTag in apiTags) fail()
                if (balancer["strategy"] != null) {
                    val strategy = balancer["strategy"] as? Map<*, *> ?: fail()
                    val type = strategy["type"]
                    if (type != null) {
                        // A valid strategy type, in any case, moves on to the next balancer; any
                        // other non-null type fails.
                        if (type is String &&
                            type.lowercase() in setOf("random", "roundrobin", "leastping", "leastload")
                        ) continue
                        fail()
                    }
                }
            }
            for (item in rules) {
                if (item !is Map<*, *>) fail()
                val rule = requireStringKeyMap(item)
                val outboundTag = rule["outboundTag"].asNonEmptyString()
                val balancerTag = rule["balancerTag"].asNonEmptyString()
                if (outboundTag == null && balancerTag == null) fail()
                // A rule must target an outboundTag or a balancerTag. A balancerTag is checked
                // against defined balancers only when no outboundTag is present.
                if (outboundTag == null && balancerTag != null && balancerTag !in balancerTags) fail()
                // inboundTag is checked only for shape: a comma string or a list of strings.
                if (rule["inboundTag"] != null) rule["inboundTag"].asStringList()
            }
            return normalizedJson
        }
        return normalizedJson
    }

    // Depth-first walk over outbound proxy references; a tag seen again on the current path is a cycle.
    private fun visitDependencies(
        visitState: HashSet<String>,
        ancestors: HashSet<String>,
        dependencies: HashMap<String, Set<String>>,
        tag: String
    ) {
        // visitState holds finished tags and ancestors holds the current path. For a→b and b→a,
        // visiting a reaches b and then meets a on the path, which fails.
        if (tag in visitState) return
        if (!ancestors.add(tag)) fail()
        for (dependency in dependencies[tag] ?: emptySet()) {
            visitDependencies(visitState, ancestors, dependencies, dependency)
        }
        // Removing the tag after its children keeps shared targets from being reported as cycles,
        // as in a→b, a→c, b→d, c→d.
        ancestors.remove(tag)
        visitState.add(tag)
    }

    /**
     * Returns the normalized link of the first outbound that yields a share link. Failing that, it
     * returns a socks link for the first socks outbound, and otherwise an xray-profile link whose
     * host is the hash of the key-sorted config. That hash matches the one collectLinks stores for
     * the same config.
     */
    fun buildProfileLink(configMap: LinkedHashMap<String, Any?>): String {
        val fallbackName = extractRemark(configMap)
        for (item in configMap["outbounds"] as List<*>) {
            val outbound = requireStringKeyMap(item)
            // The config-level remark outranks each outbound's own tag.
            val name = fallbackName ?: outbound["tag"].toTrimmedStringOrNull()
            val settings = outbound["settings"]
            // A flat vless or vmess outbound is copied with its settings merged in, plus type,
            // server and server_port. That lets parseVnextServer's flat fallback find the endpoint
            // and user fields. The protocol test here is case-sensitive.
            val link = if (settings is Map<*, *> && settings["address"] is String &&
                outbound["protocol"] in setOf("vless", "vmess")
            ) {
                val enriched = LinkedHashMap<String, Any?>(outbound)
                enriched.putAll(requireStringKeyMap(settings))
                enriched["type"] = outbound["protocol"]
                enriched["server"] = settings["address"]
                enriched["server_port"] = settings["port"]
                buildShareLink(name, enriched)
            } else {
                buildShareLink(name, outbound)
            }
            if (link != null) {
                return ProxyLinkParser.normalizeLink(
                    if (link.startsWith("vmess://") && fallbackName != null) {
                        link + "#" + LinkCodec.percentEncode(fallbackName)
                    } else {
                        link
                    }
                )
            }
            // buildShareLink has no socks case, so socks is built here. The first user supplies
            // user:pass; a pass without a user gives ":pass". !! throws when no endpoint exists,
            // and the protocol test is case-sensitive.
            if (outbound["protocol"] == "socks") {
                val server = parseServer(outbound)!!
                val users = server.settings["users"]
                var credentials = ""
                if (users is List<*> && users.isNotEmpty() && users.first() is Map<*, *>) {
                    val user = users.first() as Map<*, *>
                    if (user["user"] is String) {
                        credentials = user["user"] as String
                    }
                    if (user["pass"] is String) {
                        credentials = credentials + ":" + user["pass"]
                    }
                }
                return LinkCodec.buildLink(
                    "socks",
                    credentials,
                    server.host,
                    server.port,
                    name = fallbackName ?: outbound["tag"].toTrimmedStringOrNull()
                )
            }
        }
        // Every outbound failed to give a link; the hash makes identical configs map to identical
        // profile links.
        return LinkCodec.buildLink(
            "xray-profile",
            host = sha256Hex(normalizeJson(configMap).toJsonString()),
            name = fallbackName ?: "Xray profile"
        )
    }

    /**
     * Builds a share link for one outbound, reading either an Xray-style protocol key or a type
     * key. It returns null for an unmapped family or missing credentials. headerType starts as
     * "none".
     */
    private fun buildShareLink(name: String?, map: LinkedHashMap<String, Any?>): String? {
        val protocol = map["protocol"].toTrimmedStringOrNull()
            ?: map["type"].toTrimmedStringOrNull() ?: return null
        val alias = protocolAlias(protocol.lowercase(), map) ?: return null
        var headerType = "none"
        when (alias) {
            "trojan" -> {
                val server = parseServer(map) ?: return null
                val settings = server.settings
                // The trojan password is taken from settings password, then auth, then a top-level
                // password.
                val password = settings["password"].toTrimmedStringOrNull()
                    ?: settings["auth"].toTrimmedStringOrNull()
                    ?: map["password"].toTrimmedStringOrNull()
                if (password != null && password.isNotEmpty()) {
                    val params = buildTransportParams(map)
                    val flow = settings["flow"].toTrimmedStringOrNull()
                    if (flow != null && flow.isNotEmpty()) params["flow"] = flow
                    return LinkCodec.buildLink(
                        "trojan",
                        password,
                        server.host,
                        server.port,
                        if (params.isNotEmpty()) params else null,
                        trimToNull(name)
                    )
                }
                return null
            }

            "ss" -> {
                val server = parseServer(map) ?: return null
                val settings = server.settings
                val cipher = settings["method"].toTrimmedStringOrNull()
                    ?: settings["cipher"].toTrimmedStringOrNull()
                    ?: map["method"].toTrimmedStringOrNull()
                val password = settings["password"].toTrimmedStringOrNull()
                    ?: map["password"].toTrimmedStringOrNull()
                if (cipher != null && password != null) {
                    // The ss user info is standard base64 of "cipher:password" with '=' padding
                    // removed.
                    val userInfo = encodeBase64("$cipher:$password".utf8()).replace("=", "")
                    val params = buildTransportParams(map)
                    return LinkCodec.buildLink(
                        "ss",
                        userInfo,
                        server.host,
                        server.port,
                        if (params.isNotEmpty()) params else null,
                        trimToNull(name)
                    )
                }
                return null
            }

            "" -> {
                // Settings, hysteriaSettings and the outbound's top level are searched in that
                // order. TLS comes from streamSettings.tlsSettings, or from a top-level tls object
                // when that is empty.
                val settings = map["settings"].toStringKeyMap()
                val streamSettings = map["streamSettings"].toStringKeyMap()
                val hysteriaSettings = streamSettings["hysteriaSettings"].toStringKeyMap()
                var tls = streamSettings["tlsSettings"].toStringKeyMap()
                val topLevelTls = map["tls"].toStringKeyMap()
                if (tls.isEmpty()) tls = topLevelTls
                val host = settings["address"].toTrimmedStringOrNull()
                    ?: settings["server"].toTrimmedStringOrNull()
                    ?: map["server"].toTrimmedStringOrNull()
                    ?: map["address"].toTrimmedStringOrNull()
                val port = settings["port"].toLongOrNull()
                    ?: settings["server_port"].toLongOrNull()
                    ?: map["server_port"].toLongOrNull()
                    ?: map["port"].toLongOrNull()
                // Port lists are read under several spellings, as a list or a comma string, with
                // blanks dropped.
                val mports = (settings["server_ports"] ?: settings["serverPorts"] ?: settings["mport"]
                ?: map["server_ports"] ?: map["serverPorts"] ?: map["mport"]).toNonEmptyList()
                val password = settings["auth"].toTrimmedStringOrNull()
                    ?: settings["password"].toTrimmedStringOrNull()
                    ?: hysteriaSettings["auth"].toTrimmedStringOrNull()
                    ?: hysteriaSettings["password"].toTrimmedStringOrNull()
                    ?: map["password"].toTrimmedStringOrNull()
                // A link needs a host, a password, and either a single port or a port list; port
                // may be null when only the list is present.
                if (host != null && (port != null || mports.isNotEmpty()) && password != null && password.isNotEmpty()) {
                    val params = LinkedHashMap<String, String>()
                    val serverName = tls["serverName"].toTrimmedStringOrNull()
                        ?: tls["server_name"].toTrimmedStringOrNull()
                        ?: tls[""].toTrimmedStringOrNull()
                    if (serverName != null && serverName.isNotEmpty()) params[""] = serverName
                    val alpn = tls["alpn"].toNonEmptyList()
                    if (alpn.isNotEmpty()) params["alpn"] = alpn.joinToString(",")
                    val fingerprint = tls["utls"].toStringKeyMap()["fingerprint"].toTrimmedStringOrNull()
                        ?: tls["fingerprint"].toTrimmedStringOrNull()
                        ?: tls[""].toTrimmedStringOrNull()
                    if (fingerprint != null && fingerprint.isNotEmpty()) params[""] = fingerprint
                    val insecure = tls["allowInsecure"].toTrimmedStringOrNull()
                        ?: tls["insecure"].toTrimmedStringOrNull()
                    if (insecure != null && insecure.isNotEmpty()) params["insecure"] = insecure
                    if (mports.isNotEmpty()) params["mport"] = mports.joinToString(",")
                    // putFirstJoined keeps the first non-empty candidate, so snake_case settings
                    // outrank camelCase, and settings outrank hysteriaSettings and top-level keys.
                    putFirstJoined(
                        params, "hop_interval",
                        listOf(
                            settings["hop_interval"], settings["hopInterval"],
                            hysteriaSettings["hop_interval"], hysteriaSettings["hopInterval"],
                            map["hop_interval"], map["hopInterval"]
                        )
                    )
                    val obfsValue = settings[""] ?: hysteriaSettings[""] ?: map[""]
                    val obfs = obfsValue.toStringKeyMap()
                    val obfsTypes = arrayListOf(obfs["type"], settings[""], hysteriaSettings[""], map[""])
                    val obfsText = map[""]
                    putFirstJoined(params, "", obfsTypes + listOfNotNull(obfsText as? String))
                    putFirstJoined(
                        params, "obfs-password",
                        listOf(
                            obfs["password"],
                            settings["obfs_password"], settings["obfs-password"],
                            hysteriaSettings["obfs_password"], hysteriaSettings["obfs-password"],
                            map["obfs_password"], map["obfs-password"]
                        )
                    )
                    putFirstJoined(
                        params, "",
                        listOf(
                            settings[""], settings[""], hysteriaSettings[""], hysteriaSettings[""],
                            map[""], map[""]
                        )
                    )
                    putFirstJoined(
                        params, "down",
                        listOf(
                            settings[""], settings[""], hysteriaSettings[""], hysteriaSettings[""],
                            map[""], map[""]
                        )
                    )
                    val pins =
                        (tls["pinnedPeerCertSha256"] ?: tls[""] ?: tls["pinSHA256"] ?: tls["pin_sha256"])
                            .toNonEmptyList()
                    // An invalid pin makes normalizeSha256Pins throw. The exception is caught
                    // here, so that one parameter is dropped and the link is still built.
                    if (pins.isNotEmpty()) {
                        try {
                            val normalizedPins = normalizeSha256Pins(pins.joinToString(","))
                            if (normalizedPins != null) params[""] = normalizedPins
                        } catch (_: InvalidInputException) {
                        }
                    }
                    putFirstJoined(
                        params, "",
                        listOf(tls["verifyPeerCertByName"], tls["verify_peer_cert_by_name"], tls[""])
                    )
                    putFirstJoined(
                        params, "",
                        listOf(tls["echConfigList"], tls["ech_config_list"], tls[""])
                    )
                    return LinkCodec.buildLink(
                        "",
                        password,
                        host,
                        port,
                        if (params.isNotEmpty()) params else null,
                        trimToNull(name)
                    )
                }
                return null
            }

            "vless" -> {
                // parseVnextServer returns the first user map, or the outbound itself for flat
                // forms, as settings.
                val server = parseVnextServer(map) ?: return null
                val settings = server.settings as LinkedHashMap<*, *>
                val id = settings[""].toTrimmedStringOrNull()
                val userId = id ?: settings["uuid"].toTrimmedStringOrNull()
                if (userId != null && userId.isNotEmpty()) {
                    val params = buildTransportParams(map)
                    val encryption = settings["encryption"].toTrimmedStringOrNull()
                    // Encryption falls back to headerType, which is still "none" at this point.
                    params["encryption"] =
                        if (encryption != null && encryption.isNotEmpty()) encryption else headerType
                    val flow = settings["flow"].toTrimmedStringOrNull()
                    if (flow != null && flow.isNotEmpty()) params["flow"] = flow
                    return LinkCodec.buildLink("vless", userId, server.host, server.port, params, trimToNull(name))
                }
                return null
            }

            "vmess" -> {
                // Builds the vmess JSON body and returns it base64-encoded with padding, unlike
                // the ss user info.
                val server = parseVnextServer(map) ?: return null
                val settings = server.settings as LinkedHashMap<*, *>
                val userId = settings[""].toTrimmedStringOrNull()
                    ?: settings["uuid"].toTrimmedStringOrNull()
                if (userId != null && userId.isNotEmpty()) {
                    val params = buildTransportParams(map)
                    // The network defaults to tcp. headerType is taken from mode or headerType
                    // depending on the network.
                    val network = params["type"] ?: "tcp"
                    if (network == "") {
                        headerType = params["mode"] ?: ""
                    } else if (network == "") {
                        val mode = params["mode"]
                        if (mode != null) headerType = mode
                    } else {
                        val header = params["headerType"]
                        if (header != null) headerType = header
                    }
                    val extraText = params["extra"]
                    // extra is parsed back into JSON when it parses; otherwise the raw string is
                    // kept.
                    val extra: Any? = if (extraText != null) {
                        try {
                            readJson(extraText)
                        } catch (_: Exception) {
                            extraText
                        }
                    } else {
                        null
                    }
                    val vmessJson = LinkedHashMap<String, Any?>()
                    vmessJson[""] = "2"
                    vmessJson[""] = if (name != null) name.trimJsonWhitespace() else ""
                    vmessJson["add"] = server.host
                    vmessJson["port"] = server.port.toString()
                    vmessJson[""] = userId
                    // alterId is read from alterId or alter_id and defaults to 0; it is written as
                    // a string, like port.
                    val alterId = settings["alterId"].toLongOrNull()
                        ?: settings["alter_id"].toLongOrNull() ?: 0L
                    vmessJson[""] = alterId.toString()
                    // The security value defaults to auto.
                    vmessJson[""] = settings["security"].toTrimmedStringOrNull() ?: "auto"
                    vmessJson["net"] = network
                    vmessJson["type"] = headerType
                    vmessJson["host"] = params["host"] ?: ""
                    vmessJson["path"] = if (network == "") params["serviceName"] ?: "" else params["path"] ?: ""
                    vmessJson["tls"] = params["security"] ?: ""
                    vmessJson[""] = params[""] ?: ""
                    vmessJson["alpn"] = params["alpn"] ?: ""
                    vmessJson[""] = params[""] ?: ""
                    if (params[""]?.isNotEmpty() == true) {
                        vmessJson[""] = params[""]
                    }
                    if (params[""]?.isNotEmpty() == true) {
                        vmessJson[""] = params[""]
                    }
                    if (params[""]?.isNotEmpty() == true) {
                        vmessJson[""] = params[""]
                    }
                    if (extra != null) vmessJson["extra"] = extra
                    return "vmess://" + encodeBase64(vmessJson.toJsonString().utf8())
                }
                return null
            }

            else -> return null
        }
    }

    /**
     * Splits on commas, strips ':' '-' and whitespace from each pin, and lowercases it, so "AB:CD"
     * becomes "abcd". Every pin must then match SHA256_HEX_REGEX, or InvalidInputException is
     * thrown. Blank or null input gives null.
     */
    private fun normalizeSha256Pins(value: String?): String? {
        val text = value?.trimJsonWhitespace()
        if (text != null && text.isNotEmpty()) {
            val pins = text.split(',').map { pin ->
                val trimmed = pin.trimJsonWhitespace()
                val builder = StringBuilder()
                for (character in trimmed) {
                    if (character != ':' && character != '-' && !character.isJsonWhitespace()) {
                        builder.append(character)
                    }
                }
                val normalized = builder.toString().lowercase()
                if (!SHA256_HEX_REGEX.matches(normalized)) {
                    throw InvalidInputException("Invalid Hysteria2 certificate SHA-256", 0)
                }
                normalized
            }
            if (pins.isNotEmpty()) return pins.joinToString(",")
        }
        return null
    }

    /**
     * Version 2 in settings or hysteriaSettings counts, with toLongOrNull also accepting 2.0 or
     * "2"; so does a hysteria2 transport name, ignoring case.
     */
    private fun isHysteria2Outbound(outbound: LinkedHashMap<String, Any?>): Boolean {
        val settings = outbound["settings"].toStringKeyMap()
        val stream = outbound["streamSettings"].toStringKeyMap()
        val hysteria = stream["hysteriaSettings"].toStringKeyMap()
        val network = stream["method"].toTrimmedStringOrNull()
            ?: stream["network"].toTrimmedStringOrNull()
        return settings["version"].toLongOrNull() == 2L ||
                hysteria["version"].toLongOrNull() == 2L ||
                network?.lowercase() in listOf("hysteria2", "")
    }

    /**
     * Reads transport parameters in one of two shapes. The first is an outbound with no
     * streamSettings but a type key, read from its transport and tls objects. The second is an
     * Xray streamSettings object. Parameters are returned in insertion order.
     */
    private fun buildTransportParams(map: LinkedHashMap<String, Any?>): LinkedHashMap<String, String> {
        val streamSettings = map["streamSettings"].toStringKeyMap()
        if (streamSettings.isEmpty() && map["type"].toTrimmedStringOrNull() != null) {
            val params = LinkedHashMap<String, String>()
            val transport = map["transport"].toStringKeyMap()
            // Lowercased type names are normalized, for example http_upgrade to httpupgrade.
            var type = transport["type"].toTrimmedStringOrNull()?.lowercase()
            if (type == "websocket") type = ""
            if (type == "http_upgrade") type = "httpupgrade"
            if (type != null && type.isNotEmpty()) {
                params["type"] = type
                val headers = transport["headers"].toStringKeyMap()
                when (type) {
                    "httpupgrade", "" -> {
                        putTransportParam(params, "host", transport["host"] ?: headers["Host"] ?: headers["host"])
                        putTransportParam(params, "path", transport["path"])
                    }

                    "", "http" -> {
                        putTransportParam(params, "host", transport["host"])
                        putTransportParam(params, "path", transport["path"])
                    }

                    "" -> putTransportParam(
                        params,
                        "serviceName",
                        transport["service_name"] ?: transport["serviceName"]
                    )
                }
            }
            val tls = map["tls"].toStringKeyMap()
            if (tls.isNotEmpty()) {
                // TLS counts as on unless enabled is explicitly false. Reality is used when a
                // reality object is present and not disabled.
                if (tls["enabled"].toBooleanOrNull() != false) {
                    val reality = tls["reality"].toStringKeyMap()
                    val useReality =
                        reality.isNotEmpty() && reality["enabled"].toBooleanOrNull() != false
                    params["security"] = if (useReality) "reality" else "tls"
                    putTransportParam(params, "", tls["server_name"] ?: tls["serverName"])
                    putTransportParam(params, "alpn", tls["alpn"])
                    putTransportParam(params, "allowInsecure", tls["insecure"] ?: tls["allow_insecure"])
                    val utls = tls["utls"].toStringKeyMap()
                    // Without a utls object, the fingerprint comes from tls itself.
                    if (utls.isEmpty() || utls["enabled"].toBooleanOrNull() != false) {
                        putTransportParam(params, "", utls["fingerprint"] ?: tls["fingerprint"])
                    }
                    if (useReality) {
                        putTransportParam(params, "", reality["public_key"] ?: reality["publicKey"])
                        putTransportParam(params, "", reality["short_id"] ?: reality["shortId"])
                    }
                }
            }
            return params
        }
        val params = LinkedHashMap<String, String>()
        // Network names are lowercased and folded to the spellings the cases below expect.
        var network = streamSettings["network"].toTrimmedStringOrNull()?.lowercase()
        if (network == "splithttp") network = ""
        if (network == "websocket") network = ""
        if (network == "") network = ""
        if (network != null && network.isNotEmpty()) params["type"] = network
        // Each network reads its own settings block, taking the first non-empty block among the
        // alternate keys.
        when (network) {
            "httpupgrade" -> {
                val settings = firstNonEmptyMap(streamSettings, "httpupgradeSettings")
                putStreamParam(params, "host", settings["host"])
                putStreamParam(params, "path", settings["path"])
            }

            "h2", "http" -> {
                val settings = firstNonEmptyMap(streamSettings, "httpSettings", "h2Settings")
                putStreamParam(params, "host", settings["host"])
                putStreamParam(params, "path", settings["path"])
            }

            "ws" -> {
                val settings = firstNonEmptyMap(streamSettings, "wsSettings")
                val headers = settings["headers"].toStringKeyMap()
                putStreamParam(params, "host", settings["host"] ?: headers["Host"] ?: headers["host"])
                putStreamParam(params, "path", settings["path"])
            }

            "kcp" -> {
                val settings = firstNonEmptyMap(streamSettings, "kcpSettings")
                putStreamParam(params, "headerType", settings["header"].toStringKeyMap()["type"])
                putStreamParam(params, "seed", settings["seed"])
            }

            "raw", "tcp" -> {
                val header = firstNonEmptyMap(streamSettings, "tcpSettings", "rawSettings")["header"].toStringKeyMap()
                putStreamParam(params, "headerType", header["type"])
                val request = header["request"].toStringKeyMap()
                val headers = request["headers"].toStringKeyMap()
                putStreamParam(params, "host", headers["Host"] ?: headers["host"])
                putStreamParam(params, "path", request["path"])
            }

            "grpc" -> {
                val settings = firstNonEmptyMap(streamSettings, "grpcSettings")
                putStreamParam(params, "serviceName", settings["serviceName"] ?: settings["service_name"])
                // multiMode, in either spelling and parsed through toBooleanOrNull, sets
                // mode=multi.
                if ((settings["multiMode"] ?: settings["multi_mode"]).toBooleanOrNull() == true) {
                    params["mode"] = "multi"
                }
            }

            "quic" -> {
                val settings = firstNonEmptyMap(streamSettings, "quicSettings")
                putStreamParam(params, "headerType", settings["header"].toStringKeyMap()["type"])
                putStreamParam(params, "quicSecurity", settings["security"])
                putStreamParam(params, "key", settings["key"])
            }

            "xhttp" -> {
                val settings = firstNonEmptyMap(streamSettings, "xhttpSettings", "splithttpSettings")
                putStreamParam(params, "host", settings["host"])
                putStreamParam(params, "path", settings["path"])
                putStreamParam(params, "mode", settings["mode"])
                val extra = settings["extra"]
                // extra is re-serialized compactly. A string must parse as a JSON object; anything
                // else, or a parse failure, leaves extra out.
                if (extra != null) {
                    val text: String? = try {
                        if (extra is String) {
                            val parsed = readJson(extra) as? Map<*, *>
                            if (parsed != null) {
                                val builder = StringBuilder()
                                appendJson(builder, parsed)
                                builder.toString()
                            } else {
                                null
                            }
                        } else if (extra is Map<*, *>) {
                            val builder = StringBuilder()
                            appendJson(builder, extra)
                            builder.toString()
                        } else {
                            null
                        }
                    } catch (_: Exception) {
                        null
                    }
                    if (text != null) params["extra"] = text
                }
            }
        }
        val security = streamSettings["security"].toTrimmedStringOrNull()?.lowercase()
        // security is copied unless it is none or blank.
        if (security != null && security.isNotEmpty() && security != "none") {
            params["security"] = security
        }
        // With reality security only realitySettings is read. Otherwise tlsSettings is read,
        // falling back to realitySettings when tlsSettings is empty.
        val tls = if (security == "reality") {
            streamSettings["realitySettings"].toStringKeyMap()
        } else {
            streamSettings["tlsSettings"].toStringKeyMap().takeIf { it.isNotEmpty() }
                ?: streamSettings["realitySettings"].toStringKeyMap()
        }
        putStreamParam(params, "", tls["serverName"] ?: tls["server_name"] ?: tls[""])
        putStreamParam(params, "", tls["fingerprint"] ?: tls[""])
        putStreamParam(params, "alpn", tls["alpn"])
        putStreamParam(params, "", tls["publicKey"] ?: tls["public_key"])
        putStreamParam(params, "", tls["shortId"] ?: tls["short_id"])
        putStreamParam(params, "", tls["spiderX"] ?: tls["spider_x"])
        val allowInsecure = tls["allowInsecure"] ?: tls["insecure"]
        // allowInsecure is written only when one of its keys is present.
        if (allowInsecure != null) putStreamParam(params, "allowInsecure", allowInsecure)
        return params
    }

    /**
     * List values are joined with commas after blanks are dropped; an empty result leaves params
     * untouched.
     */
    private fun putTransportParam(params: LinkedHashMap<String, String>, key: String, value: Any?) {
        val text = value.joinedStringOrNull()
        if (text != null && text.isNotEmpty()) params[key] = text
    }

    /**
     * Same rule as putTransportParam, applied to stream settings values.
     */
    private fun putStreamParam(params: LinkedHashMap<String, String>, key: String, value: Any?) {
        val text = value.joinedStringOrNull()
        if (text != null && text.isNotEmpty()) params[key] = text
    }

    // Stores the first candidate that yields a non-empty value.
    private fun putFirstJoined(params: LinkedHashMap<String, String>, key: String, values: List<Any?>) {
        // For example, the candidates [null, "", "10s"] store "10s".
        for (value in values) {
            val text = value.joinedStringOrNull()
            if (text != null && text.isNotEmpty()) {
                params[key] = text
                break
            }
        }
    }

    /**
     * Returns the first key whose value is a non-empty object; otherwise an empty map, so later
     * lookups yield null.
     */
    private fun firstNonEmptyMap(settings: LinkedHashMap<String, Any?>, vararg keys: String): Map<String, Any?> {
        for (key in keys) {
            val map = settings[key].toStringKeyMap()
            if (map.isNotEmpty()) return map
        }
        return emptyMap()
    }

    // Copies maps with keys in sorted order so equal configs serialize identically.
    private fun normalizeJson(value: Any?): Any? {
        // Sorting follows natural String order, while lists keep their element order.
        if (value is Map<*, *>) {
            val map = requireStringKeyMap(value)
            val sorted = LinkedHashMap<String, Any?>()
            for (key in map.keys.sorted()) {
                sorted[key] = normalizeJson(map[key])
            }
            return sorted
        }
        if (value is List<*>) return value.map { normalizeJson(it) }
        return value
    }

    /**
     * Settings come from the first servers entry, else from the outbound itself when it has a type
     * key, else from settings. Host and port fall back to the outbound's own keys, and null is
     * returned when either is missing. The port is not range-checked here.
     */
    private fun parseServer(outbound: LinkedHashMap<String, Any?>): ServerEndpoint? {
        var settings = outbound["settings"].toStringKeyMap()
        val servers = settings["servers"]
        if (servers is List<*> && servers.isNotEmpty() && servers.first() is Map<*, *>) {
            settings = servers.first().toStringKeyMap()
        } else if (outbound["type"].toTrimmedStringOrNull() != null) {
            settings = outbound
        }
        val host = settings["address"].toTrimmedStringOrNull()
            ?: settings["server"].toTrimmedStringOrNull()
            ?: outbound["address"].toTrimmedStringOrNull()
            ?: outbound["server"].toTrimmedStringOrNull()
        val port = settings["port"].toLongOrNull()
            ?: settings["server_port"].toLongOrNull()
            ?: outbound["port"].toLongOrNull()
            ?: outbound["server_port"].toLongOrNull()
        if (host != null && port != null) return ServerEndpoint(host, port, settings)
        return null
    }

    /**
     * Uses the first vnext server that has at least one user, returning that user as settings.
     * Otherwise a flat outbound with a type key supplies server or address and server_port or
     * port.
     */
    private fun parseVnextServer(outbound: LinkedHashMap<String, Any?>): ServerEndpoint? {
        val vnext = outbound["settings"].toStringKeyMap()["vnext"]
        if (vnext is List<*> && vnext.isNotEmpty() && vnext.first() is Map<*, *>) {
            val server = vnext.first().toStringKeyMap()
            val users = server["users"]
            if (users is List<*> && users.isNotEmpty() && users.first() is Map<*, *>) {
                val host = server["address"].toTrimmedStringOrNull()
                    ?: server["server"].toTrimmedStringOrNull()
                val port = server["port"].toLongOrNull()
                    ?: server["server_port"].toLongOrNull()
                if (host != null && port != null) {
                    return ServerEndpoint(host, port, users.first().toStringKeyMap())
                }
            }
        }
        if (outbound["type"].toTrimmedStringOrNull() != null) {
            val host = outbound["server"].toTrimmedStringOrNull()
                ?: outbound["address"].toTrimmedStringOrNull() ?: return null
            val port = outbound["server_port"].toLongOrNull()
                ?: outbound["port"].toLongOrNull() ?: return null
            return ServerEndpoint(host, port, outbound)
        }
        return null
    }

    /**
     * True when the config holds more than bare outbounds. That covers any env, version, inbounds
     * or stats key; routing that is not an object, or has rules or balancers that are non-lists or
     * non-empty; a non-empty listed section; or an outbound with proxy tags. For example,
     * outbounds plus an empty dns object gives false.
     */
    private fun hasTopLevelSettings(configMap: LinkedHashMap<String, Any?>): Boolean {
        if (configMap.containsKey("env") || configMap.containsKey("version") ||
            configMap.containsKey("inbounds") || configMap.containsKey("stats")
        ) return true
        if (configMap.containsKey("routing")) {
            val routingMap = configMap["routing"] as? Map<*, *> ?: return true
            for (key in listOf("rules", "balancers")) {
                if (routingMap.containsKey(key)) {
                    val value = routingMap[key]
                    if (value !is List<*>) return true
                    if (value.isNotEmpty()) return true
                }
            }
        }
        for (key in listOf(
            "dns", "transport", "observatory", "burstObservatory", "policy", "api", "metrics",
            "reverse", "fakedns"
        )) {
            if (configMap.containsKey(key)) {
                val value = configMap[key]
                // Only an empty object or empty list counts as empty, so a string or number value
                // makes the config count as having settings.
                val empty = if (value is Map<*, *>) value.isEmpty() else value is List<*> && value.isEmpty()
                if (empty) continue
                return true
            }
        }
        val outbounds = configMap["outbounds"]
        if (outbounds is List<*>) {
            for (item in outbounds) {
                if (item is Map<*, *> && ConfigNormalizer.collectProxyTags(LinkedHashMap(requireStringKeyMap(item))).isNotEmpty()) {
                    return true
                }
            }
            return false
        }
        return false
    }

    // Drops the "dodo-profile" query parameter from a share link, keeping the rest of the query and the fragment.
    fun removeProfileMarker(link: String): String {
        val fragmentIndex = link.indexOf('#')
        val base = if (fragmentIndex < 0) link else link.substring(0, fragmentIndex)
        val fragment = if (fragmentIndex < 0) "" else link.substring(fragmentIndex)
        val queryIndex = base.indexOf('?')
        if (queryIndex >= 0) {
            val parts = base.substring(queryIndex + 1).split(*charArrayOf())
            val kept = ArrayList<String>()
            var found = false
            for (part in parts) {
                var key = part.split(*charArrayOf()).first()
                try {
                    // A key that fails percent-decoding is compared in its raw form.
                    key = LinkCodec.percentDecode(key, true)
                } catch (_: Exception) {
                }
                val isMarker = key == "dodo-profile"
                if (isMarker) found = true
                if (!isMarker) kept.add(part)
            }
            // The link is returned unchanged unless the marker was found. When every parameter was
            // the marker, the '?' is dropped too.
            if (found) {
                val prefix = base.substring(0, queryIndex)
                return prefix + (if (kept.isNotEmpty()) "?" + kept.joinToString("&") else "") + fragment
            }
        }
        return link
    }

    /**
     * Trims and maps null or blank input to null.
     */
    private fun trimToNull(value: String?): String? {
        if (value != null) {
            val trimmed = value.trimJsonWhitespace()
            if (trimmed.isNotEmpty()) return trimmed
        }
        return null
    }

    /**
     * Any value is rendered through toDisplayString and trimmed; blank results become null.
     */
    private fun Any?.toTrimmedStringOrNull(): String? {
        if (this != null) {
            val text = this.toDisplayString().trimJsonWhitespace()
            if (text.isNotEmpty()) return text
        }
        return null
    }

    private fun Any?.toLongOrNull(): Long? {
        if (this is Long) return this
        // Doubles are rounded half away from zero: 2.5 becomes 3 and -2.5 becomes -3. Other values
        // are parsed from their trimmed text.
        if (this is Double) {
            return if (this < 0.0) -floor(-this + 0.5).toLong() else floor(this + 0.5).toLong()
        }
        return parseLongOrNull(if (this != null) this.toDisplayString().trimJsonWhitespace() else "")
    }

    /**
     * Booleans pass through. "1" and "true" give true and "0" and "false" give false, ignoring
     * case; anything else gives null.
     */
    private fun Any?.toBooleanOrNull(): Boolean? {
        if (this is Boolean) return this
        val text = if (this != null) this.toDisplayString().trimJsonWhitespace().lowercase() else null
        return when (text) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
    }

    /**
     * A lenient copy: a non-object value becomes an empty map, and keys are converted to text, so
     * keys that render alike collapse into the later one.
     */
    private fun Any?.toStringKeyMap(): LinkedHashMap<String, Any?> {
        if (this is Map<*, *>) {
            val map = LinkedHashMap<String, Any?>()
            for ((key, value) in this) {
                map[key.toDisplayString()] = value
            }
            return map
        }
        return LinkedHashMap()
    }

    /**
     * A strict counterpart to toStringKeyMap. A non-object or any non-string key fails, and the
     * result is a shallow copy.
     */
    private fun requireStringKeyMap(value: Any?): LinkedHashMap<String, Any?> {
        if (value !is Map<*, *>) fail()
        if (!value.keys.all { it is String }) fail()
        @Suppress("UNCHECKED_CAST")
        return LinkedHashMap(value as Map<String, Any?>)
    }

    /**
     * List items are trimmed with blanks dropped; a scalar is split on commas, so "h3, h2,"
     * becomes [h3, h2].
     */
    private fun Any?.toNonEmptyList(): List<String> {
        if (this is List<*>) {
            return this.map { if (it != null) it.toDisplayString().trimJsonWhitespace() else "" }
                .filter { it.isNotEmpty() }
        }
        val text = this.toTrimmedStringOrNull() ?: return emptyList()
        return text.split(',').map { it.trimJsonWhitespace() }.filter { it.isNotEmpty() }
    }

    /**
     * ["a", " ", "b"] becomes "a,b", and a list that is all blanks gives null.
     */
    private fun Any?.joinedStringOrNull(): String? {
        if (this is List<*>) {
            val parts = this.map { if (it != null) it.toDisplayString().trimJsonWhitespace() else "" }
                .filter { it.isNotEmpty() }
            if (parts.isEmpty()) return null
            return parts.joinToString(",")
        }
        return this.toTrimmedStringOrNull()
    }

    private fun Any?.asStringList(): List<String> {
        // Strings are split on commas without trimming, so "a, b" gives "a" and " b". A list must
        // contain only strings.
        if (this is String) return this.split(',')
        if (this !is List<*>) fail()
        if (!this.all { it is String }) fail()
        return this.map { it as String }
    }

    /**
     * null and empty strings both give null; any other non-string fails.
     */
    private fun Any?.asNonEmptyString(): String? {
        if (this == null) return null
        if (this !is String) fail()
        return this.takeIf { it.isNotEmpty() }
    }

    /**
     * Matches LF and CRLF line endings.
     */
    private val NEWLINE_REGEX = "\r?\n".toRegex()
    private val BASE64_REGEX = "".toRegex()
    private val SHA256_HEX_REGEX = "".toRegex()

    /**
     * Returning Nothing lets callers use fail() after an elvis operator or as an if branch.
     */
    private fun fail(): Nothing = throw XrayRuntimeException(3)
}
