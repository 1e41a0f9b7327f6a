/*
 * Normalizes Xray JSON configs in two passes. sanitizeConfig copies a config and runs each inbound
 * and outbound streamSettings through normalizeStreamSettings, which rewrites legacy transport
 * settings and TLS peer-name fields and recurses into nested downloadSettings. applyGeoData first
 * calls rewriteGeoRules, which checks geosite and geoip references in routing rules and DNS
 * servers against the categories that are loaded. It rejects the result if anything was dropped or
 * a catch-all proxy rule was forced, then passes the copy to SettingsItem.applyGeoRules and
 * finally to sanitizeConfig.
 */
package app.xray.config

import app.dodo.dalnetro.geo.SettingsItem
import app.layout.DirectOutboundFilter
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.jvm.internal.Ref
import xray.GeoDataSet

/**
 * rewriteGeoSiteDomains uses this set when a geosite category is not loaded: an entry whose
 * category is in this set becomes a "domain:" rule instead of being dropped.
 */
val TOP_LEVEL_DOMAINS = setOf(
    "app", "", "", "dev", "info", "", "", "mobi", "name",
    "net", "online", "org", "", "site", "store", "tech", ""
)

/**
 * Works on a copy made by a string round trip, so the caller's object is not changed; any
 * exception while copying or normalizing returns the original config as it was.
 */
fun sanitizeConfig(config: JSONObject): JSONObject {
    return runCatching {
        val normalized = JSONObject(config.toString())
        for (key in listOf("inbounds", "outbounds")) {
            // Missing or non-array sections, non-object entries and entries without streamSettings
            // are skipped.
            val array = normalized.opt(key) as? JSONArray ?: continue
            for (index in 0 until array.length()) {
                val item = array.opt(index) as? JSONObject ?: continue
                val streamSettings = item.optJSONObject("streamSettings") ?: continue
                normalizeStreamSettings(streamSettings)
            }
        }
        normalized
    }.getOrElse { config }
}

fun normalizeStreamSettings(
    streamSettings: JSONObject,
    depth: Int = 0
) {
    // Bounds the recursion through nested downloadSettings: going deeper than 24 levels throws
    // IllegalArgumentException, which sanitizeConfig's runCatching turns into returning the
    // original config.
    require(depth <= 24) { "Invalid Xray stream nesting" }
    // Trimmed and lowercased with Locale.ROOT, so " SplitHTTP " matches the splithttp branch; an
    // absent key or JSON null gives null, which matches no branch.
    val network = streamSettings.opt("network")
        ?.takeIf { it != JSONObject.NULL }
        ?.toString()
        ?.trim()
        ?.lowercase(Locale.ROOT)
    when (network) {
        "", "splithttp" -> {
            // Existing xhttpSettings take priority over splithttpSettings, and an empty object is
            // stored when neither exists.
            if (network == "splithttp") {
                streamSettings.put("network", "")
            }
            val settings = streamSettings.optJSONObject("xhttpSettings")
                ?: streamSettings.optJSONObject("splithttpSettings")
                ?: JSONObject()
            streamSettings.put("xhttpSettings", settings)
        }
        "", "", "http" -> {
            // The first of the three legacy objects that is present supplies host and path.
            // firstValue reduces each to one value, e.g. host ["a.com","b.com"] gives "a.com" and
            // a missing path gives "/".
            val settings = streamSettings.optJSONObject("h2Settings")
                ?: streamSettings.optJSONObject("h2Setting")
                ?: streamSettings.optJSONObject("httpSettings")
                ?: JSONObject()
            streamSettings.put("network", "")
            // The rebuilt object replaces any existing xhttpSettings and always carries mode
            // "stream-up".
            streamSettings.put(
                "xhttpSettings",
                JSONObject()
                    .put("host", firstValue(settings.opt("host"), ""))
                    .put("path", firstValue(settings.opt("path"), "/"))
                    .put("mode", "stream-up")
            )
            // The legacy keys are removed only after they have been read, so the output carries
            // only the xhttp form.
            streamSettings.remove("h2Settings")
            streamSettings.remove("h2Setting")
            streamSettings.remove("httpSettings")
        }
    }
    // Deletes allowInsecure from any tlsSettings object and then converts the peer-name fields.
    streamSettings.optJSONObject("tlsSettings")?.let { tls ->
        tls.remove("allowInsecure")
        // The legacy key is always removed, but its value is copied only when verifyPeerCertByName
        // is absent. An array like [" a ", "", "b"] becomes "a,b", and an empty result writes
        // nothing; a verifyPeerCertByName that is still an array is then joined the same way.
        if (tls.has("verifyPeerCertInNames")) {
            val legacy = tls.remove("verifyPeerCertInNames")
            if (!tls.has("verifyPeerCertByName")) {
                val converted = when (legacy) {
                    is JSONArray -> legacy.joinNonEmpty()
                    else -> legacy?.toString()?.trim().orEmpty()
                }
                if (converted.isNotEmpty()) tls.put("verifyPeerCertByName", converted)
            }
        }
        (tls.opt("verifyPeerCertByName") as? JSONArray)
            ?.let { arrayValues -> tls.put("verifyPeerCertByName", arrayValues.joinNonEmpty()) }
    }
    // Looks for downloadSettings both directly and under extra in both settings objects, and
    // normalizes each one at depth + 1.
    for (settingsName in listOf("xhttpSettings", "splithttpSettings")) {
        streamSettings.optJSONObject(settingsName)
            ?.optJSONObject("downloadSettings")
            ?.let { normalizeStreamSettings(it, depth + 1) }
        streamSettings.optJSONObject(settingsName)
            ?.optJSONObject("extra")
            ?.optJSONObject("downloadSettings")
            ?.let { normalizeStreamSettings(it, depth + 1) }
    }
}

/**
 * Returns the first element of a non-empty array, otherwise the text before the first comma. It
 * falls back to default for null, JSON null, blank text or a blank first part; e.g. "x.com, y.com"
 * gives "x.com".
 */
fun firstValue(
    value: Any?,
    default: String
): String {
    if (value is JSONArray && value.length() > 0) {
        return value.get(0).toString().trim().ifEmpty { default }
    }
    val text = value?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()
    if (text.isEmpty()) return default
    // A comma at index 0 is not treated as a separator, so ",x" is returned whole.
    val commaIndex = text.indexOf(',')
    return if (commaIndex > 0) text.substring(0, commaIndex).trim().ifEmpty { default } else text
}

/**
 * Each element is converted with toString and trimmed, blanks are dropped, and the rest are joined
 * with commas and no spaces; an empty array gives "".
 */
fun JSONArray.joinNonEmpty(): String {
    return (0 until length())
        .map { get(it).toString().trim() }
        .filter(String::isNotEmpty)
        .joinToString(",")
}

/**
 * Strict path: rewriteGeoRules filters the geo references, and the require below accepts the
 * result only if nothing had to be removed.
 */
@Suppress("CyclomaticComplexity", "CognitiveComplexMethod", "LongMethod")
fun applyGeoData(
    config: JSONObject,
    geosite: GeoDataSet,
    geoip: GeoDataSet
): JSONObject {
    val rewritten = rewriteGeoRules(
        config = config,
        geositeCategories = geosite.categories,
        geoipCategories = geoip.categories
    )
    val normalized = rewritten.config
    // Converted TLD entries are allowed; any other change throws IllegalArgumentException, so
    // SettingsItem.applyGeoRules only sees configs whose geo references all resolve.
    require(
        rewritten.droppedGeositeEntries == 0 &&
            rewritten.droppedGeoipEntries == 0 &&
            rewritten.droppedRoutingRules == 0 &&
            rewritten.droppedDnsServers == 0 &&
            !rewritten.forcedGlobalProxy
    ) { "Required GeoData category is unavailable" }
    SettingsItem.applyGeoRules(normalized, geosite, geoip)
    return sanitizeConfig(normalized)
}

fun rewriteGeoRules(
    config: JSONObject,
    geositeCategories: Set<String>,
    geoipCategories: Set<String>
): GeoResult {
    // If the config cannot be copied, the original is returned with every counter zero and no
    // forced proxy.
    val normalized = runCatching { JSONObject(config.toString()) }.getOrElse {
        return GeoResult(config, 0, 0, 0, 0, 0, false)
    }
    // Categories are trimmed and lowercased, and blanks are removed, to match the lowercasing
    // applied to each entry before lookup.
    val geositeSet = geositeCategories.map { it.trim().lowercase(Locale.ROOT) }
        .filter(String::isNotEmpty)
        .toSet()
    val geoipSet = geoipCategories.map { it.trim().lowercase(Locale.ROOT) }
        .filter(String::isNotEmpty)
        .toSet()
    // The routing and DNS passes share these counters, and the array rewriters increment them in
    // place.
    val convertedGeositeTlds = Ref.IntRef()
    val droppedGeositeEntries = Ref.IntRef()
    val droppedGeoipEntries = Ref.IntRef()

    val routing = normalized.optJSONObject("routing")
    var droppedRoutingRules = 0
    var forcedGlobalProxy = false
    val routingRules = routing?.optJSONArray("rules")
    if (routing != null && routingRules != null) {
        // Fallback tag: the first outbound tagged "proxy" that is not freedom or blackhole, else
        // the first such outbound with any non-empty tag, else "proxy".
        val globalTag = normalized.optJSONArray("outbounds")?.let { outbounds ->
            findOutboundTag(outbounds) { it == "proxy" }
                ?: findOutboundTag(outbounds) { it.isNotEmpty() }
        } ?: "proxy"
        val rewrittenRules = ArrayList<Any?>()
        for (index in 0 until routingRules.length()) {
            val raw = routingRules.get(index)
            val rule = raw as? JSONObject
            if (rule == null) {
                rewrittenRules += raw
                continue
            }
            val hasDomainGroup = rule.opt("domain") is JSONArray
            val hasIpGroup = rule.opt("") is JSONArray
            // These snapshots let ruleChanged reflect only this rule's drops; TLD conversions do
            // not count as changes.
            val beforeSite = droppedGeositeEntries.element
            val beforeIp = droppedGeoipEntries.element
            var ruleChanged = false
            if (hasDomainGroup) {
                val domains = rule.getJSONArray("domain").rewriteGeoSiteDomains(
                    geositeSet,
                    convertedGeositeTlds,
                    droppedGeositeEntries
                )
                // A list that becomes empty is removed from the rule rather than kept empty.
                if (domains.length() == 0) rule.remove("domain") else rule.put("domain", domains)
                if (droppedGeositeEntries.element > beforeSite) ruleChanged = true
            }
            if (hasIpGroup) {
                val ips = rule.getJSONArray("").rewriteGeoIpList(
                    geoipSet,
                    droppedGeoipEntries
                )
                if (ips.length() == 0) rule.remove("") else rule.put("", ips)
                if (droppedGeoipEntries.element > beforeIp) ruleChanged = true
            }
            // A rule whose list became empty is dropped. If it targeted the fallback tag or a
            // balancer, the flag is set; e.g. {domain:["geosite:foo"], outboundTag:"proxy"} with
            // foo not loaded is counted as dropped and forces the proxy rule.
            if ((hasDomainGroup && !rule.has("domain")) || (hasIpGroup && !rule.has(""))) {
                droppedRoutingRules++
                if (rule.opt("outboundTag")?.toString().orEmpty() == globalTag ||
                    rule.optString("balancerTag").isNotEmpty()
                ) {
                    forcedGlobalProxy = true
                }
                continue
            }
            val currentTag = rule.opt("outboundTag")?.toString().orEmpty()
            val hasBalancer = rule.optString("balancerTag").isNotEmpty()
            // A rule that lost only some entries but still targets the fallback tag or a balancer
            // also sets the flag.
            if (ruleChanged && (currentTag == globalTag || hasBalancer)) {
                forcedGlobalProxy = true
            }
            rewrittenRules += raw
        }
        // Applies removeAll with a DirectOutboundFilter built from these match keys, then appends
        // a tcp,udp rule to the fallback tag as the last rule.
        if (forcedGlobalProxy) {
            val routingOnly = setOf(
                "domain", "", "port", "sourcePort", "source", "user",
                "inboundTag", "protocol", "attrs"
            )
            rewrittenRules.removeAll(DirectOutboundFilter(routingOnly, 1))
            rewrittenRules += JSONObject()
                .put("type", "field")
                .put("network", "tcp,udp")
                .put("outboundTag", globalTag)
        }
        routing.put("rules", JSONArray(rewrittenRules))
    }

    val dns = normalized.optJSONObject("dns")
    var droppedDnsServers = 0
    val dnsServers = dns?.optJSONArray("servers")
    // Mirrors the routing pass for domains and expectIPs using the same counters. A server whose
    // list becomes empty is counted and omitted, but this never sets forcedGlobalProxy.
    if (dns != null && dnsServers != null) {
        val servers = JSONArray()
        for (index in 0 until dnsServers.length()) {
            val raw = dnsServers.get(index)
            val server = raw as? JSONObject
            if (server == null) {
                servers.put(raw)
                continue
            }
            val hasDomainGroup = server.opt("domains") is JSONArray
            val hasIpGroup = server.opt("expectIPs") is JSONArray
            if (hasDomainGroup) {
                val domains = server.getJSONArray("domains").rewriteGeoSiteDomains(
                    geositeSet,
                    convertedGeositeTlds,
                    droppedGeositeEntries
                )
                if (domains.length() == 0) server.remove("domains") else server.put("domains", domains)
            }
            if (hasIpGroup) {
                val ips = server.getJSONArray("expectIPs").rewriteGeoIpList(
                    geoipSet,
                    droppedGeoipEntries
                )
                if (ips.length() == 0) server.remove("expectIPs") else server.put("expectIPs", ips)
            }
            if ((hasDomainGroup && !server.has("domains")) || (hasIpGroup && !server.has("expectIPs"))) {
                droppedDnsServers++
            } else {
                // raw is the same object as server, so its rewritten lists are what gets kept.
                servers.put(raw)
            }
        }
        dns.put("servers", servers)
    }
    return GeoResult(
        normalized,
        convertedGeositeTlds.element,
        droppedGeositeEntries.element,
        droppedGeoipEntries.element,
        droppedRoutingRules,
        droppedDnsServers,
        forcedGlobalProxy
    )
}

/**
 * Scans in order, skipping non-objects, and returns the first tag accepted by function whose
 * lowercased protocol is neither freedom nor blackhole; a missing tag is tested as "".
 */
fun findOutboundTag(array:JSONArray,function:(String)->Boolean):String?{
    for(index in 0 until array.length()){
        val outbound=array.opt(index) as? JSONObject?:continue
        val tag=outbound.opt("tag")?.toString().orEmpty()
        val prot=outbound.opt("protocol")?.toString()?.lowercase(Locale.ROOT).orEmpty()
        if(function(tag)&& "freedom" !=prot &&"blackhole" !=prot){
            return tag
        }
    }
    return null
}

fun JSONArray.rewriteGeoSiteDomains(
    categories: Set<String>,
    tlds: Ref.IntRef,
    dropped: Ref.IntRef
): JSONArray {
    val output = JSONArray()
    for (index in 0 until length()) {
        val raw = get(index)
        val pattern = raw as? String
        if (pattern == null) {
            output.put(raw)
            continue
        }
        val value = pattern.trim().lowercase(Locale.ROOT)
        // Non-strings and strings without the geosite: prefix (checked after trimming and
        // lowercasing) are copied unchanged.
        if (!value.startsWith("geosite:")) {
            output.put(raw)
            continue
        }
        // Strips the eight-character "geosite:" prefix.
        val body = value.substring(8)
        val category = body.split(*charArrayOf()).first().trim()
        // A loaded category keeps the original entry. Otherwise, if the body contains no '@' and
        // the category is in TOP_LEVEL_DOMAINS, it becomes "domain:<category>" and tlds is
        // incremented, e.g. "geosite:dev" becomes "domain:dev". Everything else is counted as
        // dropped.
        when {
            category.isNotEmpty() && category in categories -> output.put(raw)
            category.isNotEmpty() && '@' !in body && category in TOP_LEVEL_DOMAINS -> {
                output.put("domain:$category")
                tlds.element++
            }
            else -> dropped.element++
        }
    }
    return output
}

/**
 * Works like rewriteGeoSiteDomains but without the TLD fallback: an entry with an unloaded
 * category is always counted as dropped.
 */
@Suppress("CyclomaticComplexity")
fun JSONArray.rewriteGeoIpList(
    categories: Set<String>,
    dropped: Ref.IntRef
): JSONArray {
    val output = JSONArray()
    for (index in 0 until length()) {
        val raw = get(index)
        val pattern = raw as? String
        if (pattern == null) {
            output.put(raw)
            continue
        }
        val value = pattern.trim().lowercase(Locale.ROOT)
        val body = when {
            value.startsWith("") -> value.substring(7)
            value.startsWith("") -> value.substring(6)
            else -> null
        }
        // Strings that match neither prefix, like non-strings, are kept as they are.
        if (body == null) {
            output.put(raw)
            continue
        }
        val category = body.split(*charArrayOf()).first()
            .trim()
            // Leading '!' marks are ignored for the category lookup.
            .replace(Regex("^!+"), "")
        // A kept entry keeps its original text, including any '!' marks.
        if (category.isNotEmpty() && category in categories) {
            output.put(raw)
        } else {
            dropped.element++
        }
    }
    return output
}
