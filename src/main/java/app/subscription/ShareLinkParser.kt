/*
 * Parses vmess and several URL-style share links into ShareEndpoint values and derives JSON-string
 * identity keys from them. toEndpointKeys calls parseShareLink and returns five keys of decreasing
 * specificity. The first includes host and parameters; the last keeps only protocol, credentials,
 * port and remark. vmess payloads are base64 JSON, read through decodeBase64Text and JsonParser,
 * while other schemes go through UrlUtils.open. toPairs and toJsonCompatible turn parameters into
 * key-sorted, lowercased [key, value] lists, so the same settings give the same keys regardless of
 * order or key case.
 */
package app.subscription

import app.json.JsonParser
import app.model.ShareEndpoint
import app.subscription.UrlUtils
import app.url.ParsedUrl
import kotlin.math.floor

object ShareLinkParser {
    val validTokenPattern = Regex("")
    val cleanupPattern = Regex("")

    /**
     * Returns an empty list when the link does not parse or parsing throws
     * IllegalArgumentException. Each key starts with a distinct tag, so keys of different kinds
     * never compare equal. The addressless keys leave out the host but add the remark, and the
     * provider fallback also drops the parameters.
     */
    fun toEndpointKeys(link: String): List<String> {
        val endpoint = try {
            parseShareLink(link)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (endpoint == null) return emptyList()
        val transportKey = listOf(
            "endpoint-transport",
            endpoint.protocol,
            endpoint.credentials,
            endpoint.host,
            endpoint.port,
            endpoint.parameters
        ).toJsonString()
        val transportEnrichmentKey = listOf(
            "endpoint-transport-enrichment",
            endpoint.protocol,
            endpoint.credentials,
            endpoint.host,
            endpoint.port,
            endpoint.enrichmentParameters
        ).toJsonString()
        val addresslessKey = listOf(
            "addressless",
            endpoint.protocol,
            endpoint.credentials,
            endpoint.port,
            endpoint.remark,
            endpoint.parameters
        ).toJsonString()
        val addresslessEnrichmentKey = listOf(
            "addressless-enrichment",
            endpoint.protocol,
            endpoint.credentials,
            endpoint.port,
            endpoint.remark,
            endpoint.enrichmentParameters
        ).toJsonString()
        val providerFallbackKey = listOf(
            "provider-profile",
            endpoint.protocol,
            endpoint.credentials,
            endpoint.port,
            endpoint.remark
        ).toJsonString()
        return listOf(
            transportKey,
            transportEnrichmentKey,
            addresslessKey,
            addresslessEnrichmentKey,
            providerFallbackKey
        )
    }

    /**
     * Returns null for blank input, for the listed prefixes, for vmess payloads lacking server,
     * credentials or port, and for unsupported schemes or URLs without a host.
     */
    fun parseShareLink(link: String): ShareEndpoint? {
        val raw = link.trimJsonWhitespace()
        if (raw.isEmpty()) return null
        val scheme = raw.lower()
        if (listOf("", "", "", "").any { scheme.startsWith(it) }) return null
        if (scheme.startsWith("vmess://")) {
            var token = raw.substring(8).split(*charArrayOf()).first().trimJsonWhitespace()
            // A failed percent-decode keeps the undecoded token.
            try {
                token = token.percentDecode(false)
            } catch (e: Exception) {
            }
            val decoded = token.decodeBase64Text()
            val node: LinkedHashMap<String, Any?>? = if (decoded != null) {
                try {
                    val parser = JsonParser(decoded, 2)
                    parser.skipWhitespace()
                    val value = parser.parseValue(0)
                    parser.skipWhitespace()
                    // Trailing content after the JSON value is rejected.
                    if (parser.position != decoded.length) {
                        JsonParser.failTrailingData()
                    }
                    // Only a JSON object is accepted; its keys are converted to display strings.
                    if (value is Map<*, *>) {
                        LinkedHashMap(value.entries.associate { it.key.toDisplayString() to it.value })
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
            if (node != null) {
                val server = node["add"].stringOrNull()?.lower()
                val credentials = node[""].stringOrNull()?.lower()
                // Accepts a Long, a finite Double rounded (80.5 gives 81, -0.5 gives -1), or any
                // other value's trimmed text parsed as a long. NaN and infinities give null.
                val port: Long? = when (val rawPort = node["port"]) {
                    is Long -> rawPort
                    is Double -> if (!rawPort.isNaN() && !rawPort.isInfinite()) {
                        // Rounds half away from zero.
                        if (rawPort < 0.0) -floor(-rawPort + 0.5).toLong() else floor(rawPort + 0.5).toLong()
                    } else {
                        null
                    }
                    else -> (rawPort?.toDisplayString() ?: "").trimJsonWhitespace().parseLongOrNull()
                }
                if (server != null && credentials != null && port != null) {
                    // The remaining fields, after removing identity fields such as add and port,
                    // become the parameters, passed once with and once without the extra key.
                    val query = LinkedHashMap(node)
                    query.remove("")
                    query.remove("")
                    query.remove("add")
                    query.remove("port")
                    query.remove("")
                    return ShareEndpoint(
                        "vmess",
                        credentials,
                        server,
                        port,
                        decodeRemark(node[""].stringOrNull()),
                        query.toPairs(false),
                        query.toPairs(true),
                        1
                    )
                }
            }
        } else {
            val parsed = UrlUtils.open(raw)
            if (parsed != null && parsed.host.isNotEmpty()) {
                // hysteria2 is renamed before the allow-list check, so both spellings are treated
                // alike.
                val protocol = parsed.scheme.lower().let { if (it == "hysteria2") "" else it }
                if (protocol in setOf("vless", "trojan", "ss", "")) {
                    var credentials = parsed.userInfo
                    // vless credentials are lowercased so that case differences yield the same
                    // keys.
                    if (protocol == "vless") credentials = credentials.lower()
                    // ss user info is replaced by its base64-decoded text when that text is
                    // non-blank; otherwise the raw value stays.
                    if (protocol == "ss") {
                        credentials.decodeBase64Text()
                            ?.trimJsonWhitespace()
                            ?.takeIf { value -> value.isNotEmpty() }
                            ?.let { credentials = it }
                    }
                    return ShareEndpoint(
                        protocol,
                        credentials,
                        parsed.host.lower(),
                        if (parsed.hasPort()) parsed.port.toLong() else 0L,
                        decodeRemark(parsed.fragment),
                        parsed.queryPairs(false),
                        parsed.queryPairs(true),
                        1
                    )
                }
            }
        }
        return null
    }

    /**
     * Strips an optional base64: prefix, ignoring case. It then maps the URL-safe alphabet to the
     * standard one and pads to a multiple of four: a 10-character token gets two '='. The bytes
     * must decode as strict UTF-8, and any failure yields null.
     */
    fun String.decodeBase64Text(): String? {
        var token = trimJsonWhitespace()
        if (token.lower().startsWith("base64:")) {
            token = token.substring(7).trimJsonWhitespace()
        }
        val payload = token.replace(cleanupPattern, "")
        if (!validTokenPattern.matches(payload)) return null
        val normalized = payload
            .replace('-', '+')
            .replace('_', '/')
        if (normalized.isEmpty()) return null
        val remainder = normalized.length % 4
        val padded = if (remainder != 0) normalized + "=".repeat(4 - remainder) else normalized
        return try {
            padded.decodeBase64().decodeUtf8Strict()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Blank input gives an empty string. Percent-decoding is best effort, then matches of
     * cleanupPattern become spaces and the text is lowercased.
     */
    fun decodeRemark(value: String?): String {
        if (value == null || value.trimJsonWhitespace().isEmpty()) return ""
        var text = value.trimJsonWhitespace()
        try {
            text = text.percentDecode(false)
        } catch (e: Exception) {
        }
        return text.replace(cleanupPattern, " ").lower()
    }

    /**
     * Keys are lowercased and values sorted. A later key that differs only in case overwrites an
     * earlier one. extra is filtered here, so toPairs is called without skipping.
     */
    fun ParsedUrl.queryPairs(skipExtra: Boolean): ArrayList<List<Any?>> {
        val pairs = linkedMapOf<String, Any?>()
        for ((key, value) in queryParameters(this)) {
            if (skipExtra && key.lower() == "extra") continue
            pairs[key.lower()] = value.sorted()
        }
        return pairs.toPairs(false)
    }

    /**
     * The result is a list of [key, value] pairs in ascending key order. When lowercased keys
     * collide, the last value wins.
     */
    fun LinkedHashMap<String, Any?>.toPairs(skipExtra: Boolean): ArrayList<List<Any?>> {
        val normalized = linkedMapOf<String, Any?>()
        for ((key, value) in this) {
            val lowered = key.lower()
            if (skipExtra && lowered == "extra") continue
            normalized[lowered] = value.toJsonCompatible()
        }
        return normalized.keys.sorted().mapTo(ArrayList()) { key -> listOf(key, normalized[key]) }
    }

    /**
     * Maps become key-sorted pair lists and lists are converted element by element, both
     * recursively. A string is trimmed and, if it is bracketed like a JSON object or array, parsed
     * and converted. If parsing fails, the trimmed string is kept.
     */
    fun Any?.toJsonCompatible(): Any? {
        if (this is Map<*, *>) {
            return entries.associate { it.key.toDisplayString() to it.value }
                .toSortedMap()
                .map { (key, value) -> listOf(key, value.toJsonCompatible()) }
        }
        if (this is List<*>) return map { it.toJsonCompatible() }
        if (this is String) {
            val value = trimJsonWhitespace()
            if (
                value.startsWith("{") && value.endsWith("}") ||
                value.startsWith("[") && value.endsWith("]")
            ) {
                try {
                    return value.stringToJsonValue().toJsonCompatible()
                } catch (e: Exception) {
                }
            }
            return value
        }
        return this
    }

    /**
     * Null both for null and for values whose trimmed text is empty.
     */
    fun Any?.stringOrNull(): String? =
        if (this == null) null else toDisplayString().trimJsonWhitespace().takeIf { it.isNotEmpty() }
}
