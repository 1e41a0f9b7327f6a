/*
 * Turns a provider profile JSON and its server links into display data. parseProviderDetails
 * collects labelled rows through addDetailRow, which trims and caps each value. It also builds one
 * ServerInfo per link by getting a config, either a bundled full config from the profile or one
 * built from the link, and reading the config's first non-built-in outbound. getStringOrNull is
 * the shared lookup that treats non-string values as absent. The last three extensions are
 * standalone helpers for URLs, timestamps and Telegram hosts.
 */
package app.dodo.dalnetro.home

import android.net.Uri
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.ui.LocalizedStrings
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import util.AppHelpers
import org.json.JSONArray
import org.json.JSONObject
import app.subscription.ProviderUtils
import app.xray.config.XrayConfigBuilder

/**
 * Builds the provider details: info rows read from the profile JSON and a short summary
 * (protocol, address, transport, security) for each of the first 200 server links.
 */
fun parseProviderDetails(
    json: JSONObject,
    allLinks: ArrayList<String>,
    serverOrder: (String) -> String,
    languageCode: String
): ProviderDetails {
    // Rows are added in a fixed order, and addDetailRow drops null or blank values, so a missing
    // field leaves no row rather than an empty one.
    val settings = ArrayList<Setting>()
    fun localizedStrings(key: String): String {
        return LocalizedStrings.translate(languageCode, key)
    }

    // The name falls back to providerProfile.name when serviceName is missing or blank.
    addDetailRow(
        settings,
        localizedStrings("providerDetailsName"),
        (getStringOrNull(json, "serviceName")?.takeIf { !it.isBlank() }
            ?: getStringOrNull(json.opt("providerProfile") as? JSONObject, "name"))
    )
    // Any JSON number is accepted and truncated by toLong, so 1.5 shows as "1" plus the hours
    // label; a string such as "12" gives no row.
    addDetailRow(
        settings,
        localizedStrings("providerDetailsInterval"),
        (json.opt("updateIntervalHours") as? Number)?.toLong()?.let { "$it ${localizedStrings("providerDetailsHours")}" }
    )
    addDetailRow(settings, localizedStrings("providerDetailsSupport"), getStringOrNull(json, "supportUrl"))
    addDetailRow(settings, localizedStrings("providerDetailsPage"), getStringOrNull(json, "profileWebPageUrl"))
    addDetailRow(settings, localizedStrings("providerDetailsAnnouncement"), getStringOrNull(json, "announcement"))

    // Only the presence of either routing field is shown, as the "sent" label; the routing input
    // takes precedence, and the URL is checked only when it is blank.
    var hasRouting = false
    val routingInput = getStringOrNull(json, "androidRoutingInputV1")
    if (!routingInput.isNullOrBlank()) {
        hasRouting = true
    } else {
        val autoroutingUrl = getStringOrNull(json, "androidAutoroutingUrlV1")
        if (!autoroutingUrl.isNullOrBlank()) {
            hasRouting = true
        }
    }
    addDetailRow(
        settings,
        localizedStrings("providerDetailsRouting"),
        if (hasRouting) localizedStrings("providerDetailsSent") else null
    )

    // The masking row appears only when the object has at least one key.
    val maskingRuntimeConfigs = json.opt("androidXrayURIMaskingRuntimeConfigsV1") as? JSONObject
    addDetailRow(
        settings,
        localizedStrings("providerDetailsMasking"),
        if ((maskingRuntimeConfigs?.length() ?: 0) > 0) localizedStrings("providerDetailsSent") else null
    )

    val balancedRuntimeConfigs = json.opt("androidXrayBalancedRuntimeConfigsV1") as? JSONObject
    // Counts links that have a string entry in the balanced map; a link repeated in allLinks is
    // counted each time, and a count of zero gives no row.
    val fullConfigImports = allLinks.count { balancedRuntimeConfigs?.opt(it) is String }
    addDetailRow(
        settings,
        localizedStrings("providerDetailsFullConfigs"),
        fullConfigImports.takeIf { it != 0 }?.toString()
    )

    // Keys are sorted so the rows keep a stable order; each directive key is used as its own
    // untranslated title, and "show-settings" is never shown.
    val directives = ProviderUtils.toAllowedMap(json.opt("dodoProviderDirectivesV1"))
    val keys = directives.keys.sorted()
    for (directive in keys) {
        val directiveValue = directives[directive]
        if (directive != "show-settings") {
            addDetailRow(settings, directive, directiveValue)
        }
    }

    // Only the first 200 links get a summary, in the same order as allLinks.
    val serverInfos = allLinks.take(200).map { link ->
        val serverInfo: ServerInfo
        val balancedRawStr = balancedRuntimeConfigs?.opt(link) as? String
        val linkPrefix = link.substringBefore(':', "").lowercase(Locale.ROOT)

        // A bundled full config is used when present and at most 512 KiB; otherwise the link itself is parsed.
        val config: JSONObject? = if (balancedRawStr != null && balancedRawStr.toByteArray(Charsets.UTF_8).size <= 524288) {
            // A bundled string that is not valid JSON yields a null config without trying the
            // link, and any exception from the builders below also yields null.
            runCatching { JSONObject(balancedRawStr) }.getOrNull()
        } else {
            runCatching {
                if (AppHelpers.isHysteria2Link(link)) AppHelpers.parseHysteria2Uri(link).build()
                else XrayConfigBuilder.defaults.fromLink(link).build()
            }.getOrNull()
        }

        // A null config or one without outbounds leaves the list empty, which leads to the
        // fallback ServerInfo showing only the link prefix.
        val outboundsArray = config?.opt("outbounds") as? JSONArray
        val outbounds = (0 until (outboundsArray?.length() ?: 0))
            .mapNotNull { outboundsArray?.opt(it) as? JSONObject }

        val allOutbounds = outbounds.filter {
            val protocol = it.opt("protocol") as? String ?: ""
            protocol.lowercase(Locale.ROOT) !in ProviderDetails.BUILT_IN_PROTOCOLS
        }

        val firstOutbound = allOutbounds.firstOrNull()
        if (firstOutbound == null) {
            // The empty name is a placeholder; the real name from serverOrder is filled in after
            // this branch.
            serverInfo = ServerInfo("", linkPrefix, null, null, null)
        } else {
            val settingsObj = firstOutbound.opt("settings") as? JSONObject ?: JSONObject()
            // The endpoint is the first vnext entry, else the first servers entry, else the flat
            // settings object itself.
            val vnextObj = (settingsObj.opt("vnext") as? JSONArray)?.opt(0) as? JSONObject
            val serversObj = if (vnextObj == null) { settingsObj.opt("servers") as? JSONArray } else null
            val server = vnextObj ?: (serversObj?.opt(0) as? JSONObject) ?: settingsObj

            val streamObj = firstOutbound.opt("streamSettings") as? JSONObject ?: JSONObject()
            // The outbound's protocol wins; the link prefix is used only when the outbound has
            // none.
            val protocolStr = (firstOutbound.opt("protocol") as? String ?: linkPrefix).lowercase(Locale.ROOT)

            var address = server.opt("address") as? String
            if (!address.isNullOrEmpty()) {
                var port = ""
                val portOpt = server.opt("port")
                // A port of any other type leaves port empty, so the address is shown without one.
                if (portOpt is Number) { port = portOpt.toLong().toString() } else if (portOpt is String) { port = portOpt }

                if (port.isNotEmpty()) {
                    // IPv6 addresses are bracketed before the port is appended.
                    address = if (address.contains(':')) {
                        "[$address]:$port"
                    } else {
                        "$address:$port"
                    }
                }
            } else {
                address = null
            }

            val transportStr = streamObj.opt("network") as? String ?: "tcp"
            // A missing network defaults to tcp, and "raw" is shown as "tcp" too.
            val transportFormatted = transportStr.lowercase(Locale.ROOT).let { if (it == "raw") "tcp" else it }

            val securityStr = streamObj.opt("security") as? String ?: "none"
            // An empty security string also becomes "none".
            val securityLower = securityStr.lowercase(Locale.ROOT).ifEmpty { "none" }
            val users = server.opt("users") as? JSONArray
            val flow = (users?.opt(0) as? JSONObject)?.opt("flow") as? String

            // The first user's flow is appended, e.g. "tls · <flow>".
            val finalSecurity = if (!flow.isNullOrEmpty()) {
                "$securityLower · $flow"
            } else {
                securityLower
            }
            // Only the first outbound's details are shown; extra candidates appear as a count,
            // e.g. "vless ×3".
            val providerUrlPrefix = if (allOutbounds.size > 1) {
                "$protocolStr ×${allOutbounds.size}"
            } else {
                protocolStr
            }

            serverInfo = ServerInfo("", providerUrlPrefix, address, transportFormatted, finalSecurity)
        }

        val serverName = serverOrder(link)
        ServerInfo(serverName, serverInfo.protocol, serverInfo.address, serverInfo.transport, serverInfo.security)
    }
    return ProviderDetails(settings, serverInfos)
}

/** Adds a trimmed, non-empty value as a detail row, cut to at most 300 code points. */
fun addDetailRow(list: ArrayList<Setting>, title: String, value: String?) {
    // Null, empty or whitespace-only values return without adding a row.
    var clipped = value?.trim()?.takeIf { it.isNotEmpty() } ?: return
    // Counts code points, so a surrogate pair is never split; a 301-emoji value is cut to 300
    // emoji.
    if (clipped.codePointCount(0, clipped.length) > 300) {
        clipped = clipped.substring(0, clipped.offsetByCodePoints(0, 300))
    }
    list.add(Setting(title, clipped))
}

/**
 * A null object, a missing key or a non-string value such as a number all give null.
 */
fun getStringOrNull(obj: JSONObject?, key: String): String? = obj?.opt(key) as? String

fun String.toValidUrl(): String? {
    val trimmed = this.trim()
    if (trimmed.isEmpty()) return null
    val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
    val scheme = uri.scheme
    if (scheme.isNullOrEmpty()) return null
    val host = uri.host
    if (host.isNullOrEmpty()) return null
    return trimmed
}

/** Parses an ISO date-time or a Unix timestamp (seconds, or milliseconds above 10^10). */
fun Any?.parseInstant(): Instant? {
    // Non-strings, blank text and the literal "null" give null.
    val text = (this as? String)?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
    // An offset date-time is tried first, then Instant.parse, then integers: 1700000000 is read as
    // seconds and 1700000000000 (above 10^10) as milliseconds.
    return runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(text) }.getOrNull()
        ?: text.toLongOrNull()?.takeIf { raw -> raw > 10_000_000_000L }?.let(Instant::ofEpochMilli)
        ?: text.toLongOrNull()?.let(Instant::ofEpochSecond)
}

fun String.isTelegramUrl(): Boolean {
    // The host is compared lowercased; unparseable or hostless text gives an empty host and so
    // false.
    val host = runCatching { Uri.parse(this).host }.getOrNull()?.lowercase(Locale.ROOT).orEmpty()
    return host == "t.me" ||
        host.endsWith(".t.me") ||
        host == "telegram.me" ||
        host.endsWith(".telegram.me")
}
