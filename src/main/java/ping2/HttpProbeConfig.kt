/*
 * Validates an Xray-style JSON client config and rewrites it into a config for a single HTTP
 * probe. buildProbeConfig first normalizes key casing and rejects unsupported sections, transports
 * and shapes. resolveProbeRoute then picks the outbound or balancer that traffic from the original
 * first inbound would reach. buildProbeConfig adds a rule sending a new SOCKS inbound to that
 * target, adds a blackhole outbound, silences logging and records the chosen tags, timeout and
 * test URL under "dodoAndroidProbe". Every string in the config is gathered into one set shared
 * with uniqueTag, so generated tags never collide with existing names or balancer and observatory
 * selector prefixes. Any failure surfaces as the same IllegalArgumentException.
 */
package ping2

import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoProviderEnvironmentPolicy
import ping2.Target as ProbeRouteTarget
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets

/**
 * Outbound protocols that isProxyOutbound accepts as soon as a settings object exists; hysteria
 * and masque are checked separately against their stream method.
 */
private val protocols = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http", "wireguard")
/**
 * Top-level keys whose case variants are renamed before validation, so "Outbounds" is read as
 * "outbounds".
 */
private val topLevelKeys = listOf(
    "inbounds",
    "outbounds",
    "routing",
    "dns",
    "fakedns",
    "transport",
    "log",
    "observatory",
    "burstObservatory",
    "policy",
    "stats",
    "api",
    "metrics",
    "browserForwarder",
    "reverse",
    "env",
    "version",
)

/**
 * Renames case variants of the given keys to their expected spelling. At most one variant
 * of each key may be present.
 */
private fun JSONObject.normalizeKeys(keys: List<String>) {
    // Names are copied first because put and remove below change the object during the loop; e.g.
    // {"TAG":"a"} becomes {"tag":"a"}, while having both "tag" and "Tag" fails the require.
    val names = keys().asSequence().toList()
    for (expected in keys) {
        val matches = names.filter { it.equals(expected, ignoreCase = true) }
        require(matches.size <= 1)
        matches.firstOrNull()
            ?.takeIf { it != expected }
            ?.let { put(expected, remove(it)) }
    }
}

private fun JSONObject.validateStreamSettings(depth: Int) {
    // validateStreamSettings and validateDownloadSettings call each other, and each hop adds one
    // to depth, so this cap bounds the mutual recursion.
    require(depth <= 24)
    normalizeKeys(listOf("network", "method", "security", "sockopt", "xhttpSettings", "splithttpSettings"))
    // A non-empty string "method" wins over "network"; a missing, empty or non-string value falls
    // through, and with neither set the transport is "tcp".
    val transport = (opt("method") as? String)
        ?.takeIf(String::isNotEmpty)
        ?: (opt("network") as? String)?.takeIf(String::isNotEmpty)
        ?: "tcp"
    // The transport is compared in lowercase, so "WS" passes as "ws".
    require(
        transport.lowercase() in setOf(
            "tcp",
            "raw",
            "ws",
            "websocket",
            "grpc",
            "httpupgrade",
            "xhttp",
            "splithttp",
            "kcp",
            "mkcp",
            "hysteria",
            "masque",
            "xdrive",
        ),
    )
    // Both spellings are validated the same way; a present non-object value throws inside
    // requireObject.
    for (key in listOf("xhttpSettings", "splithttpSettings")) {
        requireObject(key)?.validateDownloadSettings(depth + 1)
    }
}

private fun JSONObject.validateDownloadSettings(depth: Int) {
    require(depth <= 24)
    // downloadSettings holds another stream-settings object, while extra holds nested download
    // settings of the same shape.
    normalizeKeys(listOf("extra", "downloadSettings"))
    requireObject("downloadSettings")?.validateStreamSettings(depth + 1)
    requireObject("extra")?.validateDownloadSettings(depth + 1)
}

/**
 * True only when the key exists and its value is not JSON null.
 */
private fun JSONObject.hasValue(key: String): Boolean = has(key) && !isNull(key)

/**
 * Null when absent or JSON null; a present value of any other type than object throws instead of
 * being ignored.
 */
private fun JSONObject.requireObject(key: String): JSONObject? =
    if (has(key) && !isNull(key)) get(key) as? JSONObject ?: throwUnsupported() else null

/**
 * Same contract as requireObject, but for arrays.
 */
private fun JSONObject.requireArray(key: String): JSONArray? =
    if (has(key) && !isNull(key)) get(key) as? JSONArray ?: throwUnsupported() else null

/** Collects every string value and object key, bounded by nesting depth and a node budget. */
private fun collectStrings(
    value: Any?,
    output: LinkedHashSet<String>,
    depth: Int,
    budget: IntArray,
) {
    // The budget sits in a shared one-element array, so the decrement persists across recursive
    // calls: at most 65,536 values of any type, including numbers, are visited in total.
    require(depth <= 64 && --budget[0] >= 0)
    when (value) {
        is String -> output.add(value)
        is JSONArray -> repeat(value.length()) { collectStrings(value.get(it), output, depth + 1, budget) }
        is JSONObject -> value.keys().asSequence().toList().forEach { key ->
            output.add(key)
            // Keys are collected as well as values, so a name used only as a key still counts as
            // taken when tags are generated.
            collectStrings(value[key], output, depth + 1, budget)
        }
    }
}

/**
 * Every element is converted before searching, so a non-object outbound throws even if a match
 * comes earlier.
 */
private fun JSONArray.outboundByTag(tag: String): JSONObject? =
    (0 until length())
        .map { getJSONObject(it) }
        .firstOrNull { it.asNonEmptyString("tag") == tag }

private fun JSONObject.asNonEmptyString(key: String): String? =
    (opt(key) as? String)?.takeIf(String::isNotEmpty)

/**
 * A proxy outbound must carry a settings object, whatever its protocol.
 */
private fun JSONObject.isProxyOutbound(): Boolean {
    if (optJSONObject("settings") == null) return false
    val protocol = optString("protocol").lowercase()
    if (protocol in protocols) return true
    // Hysteria and masque count only when the stream method, or network, names the same protocol;
    // e.g. protocol "hysteria" with network "hysteria" qualifies, with "tcp" it does not.
    if (protocol != "hysteria" && protocol != "masque") return false
    val stream = optJSONObject("streamSettings") ?: return false
    val method = stream.asNonEmptyString("method") ?: stream.asNonEmptyString("network")
    return method?.lowercase() == protocol
}

private fun throwUnsupported(): Nothing {
    throw IllegalArgumentException("Unsupported Android HTTP probe configuration")
}

/**
 * Returns the rewritten config as a JSON string; every rejection, including parse errors, ends in
 * the catch below.
 */
internal fun buildProbeConfig(config: String, timeoutMs: Int, testURL: String): String {
    return try {
        // Reject oversized input and out-of-range timeouts.
        require(config.length <= 2_097_152)
        // Both the character count and the UTF-8 byte size are capped at 2,097,152.
        require(config.toByteArray(StandardCharsets.UTF_8).size <= 2_097_152)
        require(timeoutMs in 1..10_000)
        // The fixed SOCKS username and password written into the new inbound must each fit in 255
        // bytes.
        require("probe".toByteArray(StandardCharsets.UTF_8).size <= 255)
        require("probe".toByteArray(StandardCharsets.UTF_8).size <= 255)

        val root = JSONObject(config)
        root.normalizeKeys(topLevelKeys)
        // Runs after normalization, so it sees canonical top-level key spellings.
        DodoProviderEnvironmentPolicy.validate(root)
        // These sections may appear only when absent or JSON null.
        for (key in listOf("api", "metrics", "browserForwarder", "reverse", "fakedns")) require(!root.hasValue(key))
        val outbounds = root.requireArray("outbounds") ?: throwUnsupported()
        require(outbounds.length() in 1..256)
        val inbounds = root.requireArray("inbounds") ?: JSONArray()
        require(inbounds.length() <= 256)

        var ingressTag: String? = null
        var originalSniffing: JSONObject? = null
        // Used as the new inbound's userLevel when the first inbound gives none.
        var originalUserLevel = 8
        // Every inbound must be socks, http or tun, but only the first supplies the tag, sniffing
        // and userLevel carried over to the new inbound.
        repeat(inbounds.length()) { index ->
            val inbound = inbounds.getJSONObject(index)
            inbound.normalizeKeys(listOf("tag", "protocol", "settings", "sniffing"))
            require(inbound.optString("protocol").lowercase() in setOf("socks", "http", "tun"))
            if (index == 0) {
                ingressTag = inbound.asNonEmptyString("tag")
                originalSniffing = inbound.requireObject("sniffing")
                val settings = inbound.requireObject("settings")
                if (settings != null) {
                    settings.normalizeKeys(listOf("userLevel"))
                    val value = settings.opt("userLevel")
                    if (value != null && value !== JSONObject.NULL) {
                        val number = value as? Number ?: throwUnsupported()
                        val numeric = number.toLong()
                        // Only whole numbers in 0..Int.MAX_VALUE pass: 2.5 becomes 2 as a Long,
                        // 2.0 differs from 2.5 and is rejected, while 3.0 is accepted as 3.
                        require(numeric in 0L..Int.MAX_VALUE.toLong() && number.toDouble() == numeric.toDouble())
                        originalUserLevel = numeric.toInt()
                    }
                }
            }
        }

        val rawTags = LinkedHashSet<String>()
        repeat(outbounds.length()) { index ->
            val outbound = outbounds.getJSONObject(index)
            outbound.normalizeKeys(listOf("tag", "protocol", "settings", "streamSettings", "proxySettings"))
            val tag = outbound.asNonEmptyString("tag")
            // A present tag must be a string; a numeric tag fails here even though
            // asNonEmptyString would just treat it as missing.
            require(!outbound.hasValue("tag") || outbound.get("tag") is String)
            // Non-empty tags must be unique; missing or empty tags may repeat.
            require(tag == null || rawTags.add(tag))
            val stream = outbound.requireObject("streamSettings")
            if (stream != null) {
                stream.validateStreamSettings(0)
                val method = (stream.asNonEmptyString("method") ?: stream.asNonEmptyString("network"))?.lowercase()
                // A masque transport is allowed only on a masque outbound, and xdrive only on
                // vless.
                if (method == "masque") require(outbound.asNonEmptyString("protocol")?.lowercase() == "masque")
                if (method == "xdrive") require(outbound.asNonEmptyString("protocol")?.lowercase() == "vless")
            }
        }

        // A missing routing section becomes an empty object, which is written back into the root
        // once the probe rules are added.
        val routing = root.requireObject("routing") ?: JSONObject()
        routing.normalizeKeys(listOf("rules", "balancers", "script", "domainStrategy"))
        // A script is tolerated only as the empty string.
        require(!routing.hasValue("script") || routing.get("script") == "")
        val rules = routing.requireArray("rules") ?: JSONArray()
        val balancers = routing.requireArray("balancers") ?: JSONArray()
        require(rules.length() <= 8192 && balancers.length() <= 256)
        // getJSONObject makes every rule an object, and none may carry a webhook.
        repeat(rules.length()) { index ->
            val rule = rules.getJSONObject(index)
            rule.normalizeKeys(listOf("type", "ruleTag", "network", "inboundTag", "outboundTag", "balancerTag", "webhook"))
            require(!rule.hasValue("webhook"))
        }

        // Balancer selectors and observatory subject selectors are tag prefixes; uniqueTag avoids
        // them so generated tags never fall into a balancer or observatory.
        val requiredSelectors = ArrayList<String>()
        val balancerTags = LinkedHashSet<String>()
        repeat(balancers.length()) { index ->
            val balancer = balancers.getJSONObject(index)
            balancer.normalizeKeys(listOf("tag", "selector", "fallbackTag", "strategy"))
            val tag = balancer.asNonEmptyString("tag")
            // Every balancer needs a non-empty, unique tag, which later getString("tag") calls
            // rely on.
            require(tag != null && balancerTags.add(tag))
            balancer.requireObject("strategy")?.normalizeKeys(listOf("type", "settings"))
            // A missing selector throws in get; a string selector splits on commas, so "a," yields
            // ["a", ""], which the check after the observatory loop rejects.
            requiredSelectors.addAll(balancer.get("selector").toStringList())
        }
        for (key in listOf("observatory", "burstObservatory")) {
            val observatory = root.requireObject(key) ?: continue
            observatory.normalizeKeys(listOf("subjectSelector"))
            if (observatory.hasValue("subjectSelector")) {
                requiredSelectors.addAll(observatory.get("subjectSelector").toStringList())
            }
        }
        // An empty prefix would match every tag, including generated ones.
        require(requiredSelectors.none(String::isEmpty))

        root.requireObject("dns")?.let { dns ->
            dns.normalizeKeys(listOf("script", "servers"))
            require(!dns.hasValue("script") || dns.get("script") == "")
            dns.requireArray("servers")?.let { servers ->
                repeat(servers.length()) { index ->
                    val address = when (val server = servers.get(index)) {
                        is JSONObject -> {
                            server.normalizeKeys(listOf("address"))
                            // optString yields "" for a missing address, which passes the check
                            // below.
                            server.optString("address")
                        }
                        is String -> server
                        else -> throwUnsupported()
                    }
                    require(
                        !address.lowercase().startsWith("quic+local://") &&
                            address.lowercase() != "fakedns",
                    )
                }
            }
        }

        val selectors = LinkedHashSet<String>()
        // Everything collected here acts as the set of names already used when tags are generated.
        collectStrings(root, selectors, 0, intArrayOf(65_536))
        // The route is resolved before any new tag is created; it may itself tag an untagged proxy
        // outbound and add that tag to selectors.
        val route = resolveProbeRoute(root, outbounds, rules, balancers, ingressTag, selectors, requiredSelectors)
        // Each generated tag is added to selectors at once, so the next uniqueTag call cannot
        // return it again.
        val denyTag = uniqueTag("dodo-http-probe-deny", requiredSelectors, selectors).also(selectors::add)
        val ingress = uniqueTag("dodo-http-probe-request", requiredSelectors, selectors).also(selectors::add)
        // The first outbound is the original default; an untagged one receives a generated tag so
        // the catch-all rule below can name it.
        val originalDefaultTag = outbounds.getJSONObject(0).asNonEmptyString("tag") ?: uniqueTag(
            "dodo-http-probe-provider-default",
            requiredSelectors,
            selectors,
        ).also {
            selectors.add(it)
            outbounds.getJSONObject(0).put("tag", it)
        }
        // Placed first in the rule list, this rule claims all probe-inbound traffic before any
        // original rule is considered.
        val finalRule = JSONObject()
            .put("type", "field")
            .put("network", "tcp,udp")
            .put("inboundTag", JSONArray().put(ingress))
        val targetOutbound = route.outboundTag
        if (targetOutbound != null) {
            finalRule.put("outboundTag", targetOutbound)
        } else {
            val selectedBalancer = route.balancer ?: throwUnsupported()
            val fallbackTag = selectedBalancer.asNonEmptyString("fallbackTag")
            val fallback = fallbackTag
                ?.let(outbounds::outboundByTag)
            // A fallback to freedom or blackhole is redirected to the new blackhole outbound, so
            // traffic reaching the fallback goes to the deny outbound instead.
            if (fallback != null && fallback.optString("protocol").lowercase() in setOf("freedom", "blackhole")) {
                selectedBalancer.put("fallbackTag", denyTag)
            }
            finalRule.put("balancerTag", selectedBalancer.getString("tag"))
        }
        // The rule order is: probe rule first, then the original rules unchanged, then a catch-all
        // to the original default.
        val patchedRules = JSONArray().put(finalRule)
        repeat(rules.length()) { patchedRules.put(rules.get(it)) }
        patchedRules.put(
            JSONObject()
                .put("type", "field")
                .put("network", "tcp,udp")
                .put("outboundTag", originalDefaultTag),
        )
        routing.put("rules", patchedRules)
        root.put("routing", routing)
        // The deny outbound goes first, ahead of the originals; the catch-all rule above keeps
        // unmatched traffic on the original default outbound.
        val explicitOutbounds = JSONArray()
            .put(
                JSONObject()
                    .put("tag", denyTag)
                    .put("protocol", "blackhole")
                    .put("settings", JSONObject()),
            )
        repeat(outbounds.length()) { explicitOutbounds.put(outbounds.get(it)) }
        root.put("outbounds", explicitOutbounds)
        root.put(
            "inbounds",
            JSONArray().put(
                JSONObject()
                    .put("tag", ingress)
                    .put("listen", "127.0.0.1")
                    .put("port", 1)
                    .put("protocol", "socks")
                    .put(
                        "settings",
                        JSONObject()
                            .put("auth", "password")
                            .put("accounts", JSONArray().put(JSONObject().put("user", "probe").put("pass", "probe")))
                            .put("udp", false)
                            .put("userLevel", originalUserLevel),
                    )
                    .put("sniffing", originalSniffing ?: JSONObject().put("enabled", false)),
            ),
        )
        // Access and error logging are turned off.
        root.put("log", JSONObject().put("access", "none").put("error", "none").put("loglevel", "none"))
        // Exactly one of outboundTag and balancerTag is non-empty, matching the chosen route.
        root.put(
            "dodoAndroidProbe",
            JSONObject()
                .put("version", 1)
                .put("inboundTag", ingress)
                .put("outboundTag", route.outboundTag ?: "")
                .put("balancerTag", route.balancer?.getString("tag") ?: "")
                .put("timeoutMs", timeoutMs)
                .put("testURL", testURL),
        )
        val output = root.toString()
        // The rewritten output is held to the same byte limit as the input.
        require(output.toByteArray(StandardCharsets.UTF_8).size <= 2_097_152)
        output
    } catch (e: Exception) {
        // All failures share one message; the original exception is not attached.
        throw IllegalArgumentException("Unsupported Android HTTP probe configuration")
    }
}

/**
 * Finds the outbound or balancer that probe traffic should use, following the first routing
 * rule that applies to the original ingress, or else the proxy outbound.
 */
private fun resolveProbeRoute(
    config: JSONObject,
    outbounds: JSONArray,
    rules: JSONArray,
    balancers: JSONArray,
    ingressTag: String?,
    tags: LinkedHashSet<String>,
    selectorPrefixes: ArrayList<String>,
): ProbeRouteTarget {
    // First pass: the first rule with only simple keys that applies to the original ingress
    // decides the route.
    for (index in 0 until rules.length()) {
        val rule = rules.getJSONObject(index)
        // Rules carrying any other key, such as domain or port conditions, are skipped.
        if (!rule.keys().asSequence().all { it in setOf("type", "network", "inboundTag", "outboundTag", "balancerTag", "ruleTag") }) {
            continue
        }
        if (!rule.hasValue("outboundTag") && !rule.hasValue("balancerTag")) continue
        if (rule.hasValue("inboundTag")) {
            val inbounds = rule.get("inboundTag").toStringList()
            // An empty list matches any ingress; when the first inbound had no tag, a non-empty
            // list never matches.
            if (inbounds.isNotEmpty() && ingressTag !in inbounds) continue
        }
        if (rule.hasValue("network")) {
            val network = rule.get("network").toStringList().map { it.lowercase() }.toSet()
            // A matching rule that restricts the network must cover exactly tcp and udp, e.g.
            // "udp,TCP" passes; "tcp" alone rejects the config rather than skipping the rule.
            require(network == setOf("tcp", "udp"))
        }
        rule.asNonEmptyString("outboundTag")?.let { outboundTag ->
            require(outbounds.outboundByTag(outboundTag)?.isProxyOutbound() == true)
            return ProbeRouteTarget(outboundTag = outboundTag, balancer = null)
        }
        val balancerTag = rule.asNonEmptyString("balancerTag") ?: throwUnsupported()
        val balancer = (0 until balancers.length())
            .map(balancers::getJSONObject)
            .singleOrNull { it.asNonEmptyString("tag") == balancerTag }
            ?: throwUnsupported()
        val selector = balancer.get("selector").toStringList()
        require(selector.isNotEmpty())
        // Outbounds are picked by tag prefix, e.g. selector "proxy" picks "proxy-1"; every picked
        // outbound must be a proxy, and at least one must exist.
        val selectedProxies = (0 until outbounds.length())
            .map(outbounds::getJSONObject)
            .filter { outbound ->
                outbound.asNonEmptyString("tag")?.let { tag ->
                    selector.any(tag::startsWith)
                } == true
            }
        require(selectedProxies.isNotEmpty() && selectedProxies.all(JSONObject::isProxyOutbound))
        balancer.asNonEmptyString("fallbackTag")?.let {
            val fallback = outbounds.outboundByTag(it)
            // The fallback may be missing, a proxy, or freedom or blackhole, which
            // buildProbeConfig later redirects to its deny outbound.
            require(fallback == null || fallback.isProxyOutbound() || fallback.optString("protocol").lowercase() in setOf("freedom", "blackhole"))
        }
        // leastping/leastload strategies need an observatory.
        val strategy = balancer.optJSONObject("strategy")?.optString("type")?.lowercase()
        if (strategy == "leastping" || strategy == "leastload") {
            require(config.hasValue("observatory") || config.hasValue("burstObservatory"))
        }
        return ProbeRouteTarget(outboundTag = null, balancer = balancer)
    }
    // Second pass, reached only when no rule applied: no balancers may exist, and every rule's
    // outboundTag must name an existing outbound that is not a proxy.
    require(balancers.length() == 0)
    for (index in 0 until rules.length()) {
        val rule = rules.getJSONObject(index)
        require(!rule.hasValue("balancerTag"))
        rule.asNonEmptyString("outboundTag")?.let {
            val target = outbounds.outboundByTag(it)
            require(target != null && !target.isProxyOutbound())
        }
    }
    // An outbound tagged "proxy" is preferred; otherwise the first proxy outbound in list order is
    // used.
    val proxy = (0 until outbounds.length())
        .map(outbounds::getJSONObject)
        .firstOrNull { it.asNonEmptyString("tag") == "proxy" && it.isProxyOutbound() }
        ?: (0 until outbounds.length()).map(outbounds::getJSONObject).firstOrNull(JSONObject::isProxyOutbound)
        ?: throwUnsupported()
    // An untagged proxy receives a generated tag, recorded in tags so later uniqueTag calls avoid
    // it.
    val tag = proxy.asNonEmptyString("tag") ?: uniqueTag("dodo-http-probe-proxy", selectorPrefixes, tags).also {
        proxy.put("tag", it)
        tags.add(it)
    }
    return ProbeRouteTarget(outboundTag = tag, balancer = null)
}

/**
 * Returns [base] if it is unused and matches no selector prefix, otherwise a variant with a
 * leading character that no selector starts with and a numeric suffix.
 */
private fun uniqueTag(base: String, protected: List<String>, used: Set<String>): String {
    require(protected.none(String::isEmpty))
    // protectedTag is true when the candidate starts with none of the prefixes.
    fun protectedTag(candidate: String) = protected.none(candidate::startsWith)
    if (protectedTag(base) && base !in used) return base
    // Uses the first letter or digit that begins no prefix; with prefixes ["dodo", "a"] it is 'b',
    // giving candidates like "b-dodo-http-probe-deny-0".
    val prefix = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        .firstOrNull { marker -> protected.none { item -> item.isNotEmpty() && item[0] == marker } }
        ?: throwUnsupported()
    // These used.size + 1 distinct candidates cannot all be in used, and their leading character
    // keeps them clear of every prefix.
    for (suffix in 0..used.size) {
        val candidate = "$prefix-$base-$suffix"
        if (protectedTag(candidate) && candidate !in used) return candidate
    }
    throwUnsupported()
}

/**
 * Strings split on commas without trimming, so "a, b" gives ["a", " b"]; arrays must hold only
 * strings, and any other value throws.
 */
private fun Any?.toStringList(): List<String> =
    when (this) {
        is String -> split(',')
        is JSONArray -> (0 until length()).map { get(it) as? String ?: throwUnsupported() }
        else -> throwUnsupported()
    }
