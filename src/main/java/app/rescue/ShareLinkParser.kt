/*
 * Recognises pasted text as either a proxy share link or an https subscription address, and turns
 * share links into a trimmed proxy configuration. linkToConfig calls classify first, so only input
 * classified as LINK is parsed. Hysteria2 links go to their own parser and all other schemes go to
 * the default config builder.
 */
package app.rescue

import util.AppHelpers
import app.subscription.EndpointValidator
import app.subscription.TextChecks
import app.xray.config.XrayConfigBuilder
import org.json.JSONArray
import org.json.JSONObject

object ShareLinkParser {

    val PROTOCOLS = setOf(
        "vless", "vmess", "trojan", "ss",
        "hysteria2", "hy2",
    )

    fun classify(raw: String): SourceKind? {
        val candidate = raw.trim()
        // The 8192 limit counts UTF-8 bytes, not characters, so multibyte text reaches it sooner.
        if (candidate.isEmpty() || candidate.toByteArray(Charsets.UTF_8).size > 8192) {
            return null
        }
        if (TextChecks.isUnsafe(candidate, false)) return null

        val colon = candidate.indexOf(':')
        // A result of zero or less covers both a missing colon and a colon at position zero, which
        // would give an empty scheme.
        if (colon <= 0) return null
        val scheme = candidate.substring(0, colon).lowercase()

        if (scheme in PROTOCOLS && candidate.startsWith("://", colon)) return SourceKind.LINK

        if (scheme == "https") {
            val fragmentStart = candidate.indexOf('#')
            // The "#" fragment, which often holds a label, is cut off before the endpoint is
            // validated.
            val url = if (fragmentStart >= 0) candidate.substring(0, fragmentStart) else candidate
            if (EndpointValidator.parse(url) != null) return SourceKind.SUBSCRIPTION
        }

        return null
    }

    fun linkToConfig(raw: String): JSONObject? {
        if (classify(raw) != SourceKind.LINK) return null
        val config = try {
            val trimmed = raw.trim()
            val outbound = if (AppHelpers.isHysteria2Link(trimmed)) {
                AppHelpers.parseHysteria2Uri(trimmed).build()
            } else {
                XrayConfigBuilder.defaults.fromLink(trimmed).build()
            }
            JSONObject(outbound.toString())
        } catch (missingField: Exception) {
            return null
        }
        val array = config.opt("outbounds") as? JSONArray ?: return null
        val outbounds = (0 until array.length()).mapNotNull { array.opt(it) as? JSONObject }.toMutableList()
        // the outbound tagged "proxy" goes first
        val tagIndex = outbounds.indexOfFirst { it.opt("tag") == "proxy" }
        // A tagIndex of 0 means the outbound is already first, and -1 means there is no such tag,
        // so the order is left unchanged in both cases.
        if (tagIndex > 0) outbounds.add(0, outbounds.removeAt(tagIndex))
        if (outbounds.isEmpty()) return null

        config.put("outbounds", JSONArray(outbounds))
        // These sections are removed so that the returned config keeps only its outbounds and any
        // other top-level keys.
        listOf("routing", "dns", "log", "inbounds", "observatory", "burstObservatory")
            .forEach { config.remove(it) }
        return config
    }
}
