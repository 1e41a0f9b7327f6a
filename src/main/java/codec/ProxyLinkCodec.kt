/*
 * The map codec XrayConfigBuilder shares between builders: default outbound settings, removal of
 * null-valued entries, and conversion of nested maps and lists to org.json values.
 */
package codec

import org.json.JSONArray
import org.json.JSONObject

class ProxyLinkCodec {
    /** Settings of an outbound without a server: every field unset, so it serializes as {}. */
    fun buildServerSettings(): Map<String, Any?> = linkedMapOf(
        "vnext" to null,
        "servers" to null,
        "response" to null,
        "network" to null,
        "address" to null,
        "port" to null,
        "domainStrategy" to null,
        "redirect" to null,
        "userLevel" to null,
    )

    /** Copies maps and lists, leaving out map entries whose value is null. */
    fun stripNullValues(value: Any?): Any? = when (value) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { copy ->
            for ((key, item) in value) if (item != null) copy[key.toString()] = stripNullValues(item)
        }
        is List<*> -> value.map { stripNullValues(it) }
        else -> value
    }

    fun toJsonValue(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { json ->
            for ((key, item) in value) json.put(key.toString(), toJsonValue(item))
        }
        is List<*> -> JSONArray().also { json -> value.forEach { json.put(toJsonValue(it)) } }
        else -> value
    }

    /**
     * The builder of a client config around the outbound of one share link (vless, vmess, trojan,
     * ss), tagged "proxy". Throws IllegalArgumentException for a link it cannot read.
     */
    fun fromLink(link: String): app.xray.config.XrayConfigBuilder {
        val trimmed = link.trim()
        val scheme = trimmed.substringBefore("://", "").lowercase()
        val outbound: LinkedHashMap<String, Any?> = when (scheme) {
            "vmess" -> vmessOutbound(trimmed.substringAfter("://").substringBefore('#'))
            "vless", "trojan", "ss" -> {
                val uri = try { java.net.URI(trimmed) } catch (e: java.net.URISyntaxException) { throw IllegalArgumentException(e.message) }
                val query = parseQuery(uri.rawQuery)
                var host = uri.host
                var port = uri.port
                var user = uri.rawUserInfo?.let { java.net.URLDecoder.decode(it, "UTF-8") }
                // ss://base64(method:password@host:port) and ss://base64(method:password)@host:port
                if (scheme == "ss" && host == null) {
                    val decoded = decodeBase64(trimmed.substringAfter("://").substringBefore('#').substringBefore('?'))
                    val at = java.net.URI("ss://x@" + decoded.substringAfterLast('@'))
                    host = at.host
                    port = at.port
                    user = decoded.substringBeforeLast('@')
                } else if (scheme == "ss" && user != null && !user.contains(':')) {
                    user = decodeBase64(user)
                }
                require(host != null && port in 1..65535) { "invalid share link" }
                val settings: Map<String, Any?> = when (scheme) {
                    "vless" -> linkedMapOf("vnext" to listOf(linkedMapOf(
                        "address" to host, "port" to port,
                        "users" to listOf(linkedMapOf(
                            "id" to requireNotNull(user) { "missing id" },
                            "encryption" to (query["encryption"] ?: "none"),
                            "flow" to query["flow"]?.takeIf { it.isNotEmpty() },
                            "level" to 8,
                        )),
                    )))
                    "trojan" -> linkedMapOf("servers" to listOf(linkedMapOf(
                        "address" to host, "port" to port,
                        "password" to requireNotNull(user) { "missing password" }, "level" to 8,
                    )))
                    else -> {
                        val methodPassword = requireNotNull(user) { "missing method" }
                        linkedMapOf("servers" to listOf(linkedMapOf(
                            "address" to host, "port" to port,
                            "method" to methodPassword.substringBefore(':'),
                            "password" to methodPassword.substringAfter(':'), "level" to 8,
                        )))
                    }
                }
                linkedMapOf(
                    "tag" to "proxy",
                    "protocol" to if (scheme == "ss") "shadowsocks" else scheme,
                    "settings" to settings,
                    "streamSettings" to streamSettings(
                        query["type"] ?: "tcp",
                        query["security"] ?: if (scheme == "trojan") "tls" else "none",
                        query["sni"] ?: query["peer"],
                        query["host"], query["path"], query["serviceName"],
                        query["fp"], query["alpn"], query["pbk"], query["sid"], query["spx"],
                        query["allowInsecure"] == "1",
                    ),
                    "mux" to linkedMapOf("enabled" to false, "concurrency" to -1),
                )
            }
            else -> throw IllegalArgumentException("unsupported share link: $scheme")
        }
        return app.xray.config.XrayConfigBuilder("proxy", outbound)
    }

    private fun vmessOutbound(body: String): LinkedHashMap<String, Any?> {
        val json = try { JSONObject(decodeBase64(body)) } catch (e: org.json.JSONException) { throw IllegalArgumentException(e.message) }
        val host = json.optString("add")
        val port = json.optString("port").toIntOrNull() ?: 0
        require(host.isNotEmpty() && port in 1..65535) { "invalid vmess link" }
        return linkedMapOf(
            "tag" to "proxy",
            "protocol" to "vmess",
            "settings" to linkedMapOf("vnext" to listOf(linkedMapOf(
                "address" to host, "port" to port,
                "users" to listOf(linkedMapOf(
                    "id" to json.optString("id"),
                    "alterId" to (json.optString("aid").toIntOrNull() ?: 0),
                    "security" to json.optString("scy").ifEmpty { "auto" },
                    "level" to 8,
                )),
            ))),
            "streamSettings" to streamSettings(
                json.optString("net").ifEmpty { "tcp" },
                json.optString("tls").ifEmpty { "none" },
                json.optString("sni").ifEmpty { null },
                json.optString("host").ifEmpty { null }, json.optString("path").ifEmpty { null },
                json.optString("path").ifEmpty { null },
                json.optString("fp").ifEmpty { null }, json.optString("alpn").ifEmpty { null },
                null, null, null, false,
            ),
            "mux" to linkedMapOf("enabled" to false, "concurrency" to -1),
        )
    }

    private fun streamSettings(
        network: String, security: String, sni: String?, host: String?, path: String?,
        serviceName: String?, fingerprint: String?, alpn: String?, publicKey: String?,
        shortId: String?, spiderX: String?, allowInsecure: Boolean,
    ): Map<String, Any?> = linkedMapOf(
        "network" to network,
        "security" to security,
        "tlsSettings" to if (security == "tls") linkedMapOf(
            "allowInsecure" to allowInsecure,
            "serverName" to sni,
            "fingerprint" to fingerprint,
            "alpn" to alpn?.split(',')?.filter { it.isNotEmpty() },
        ) else null,
        "realitySettings" to if (security == "reality") linkedMapOf(
            "serverName" to sni,
            "fingerprint" to (fingerprint ?: "chrome"),
            "publicKey" to publicKey,
            "shortId" to (shortId ?: ""),
            "spiderX" to (spiderX ?: ""),
        ) else null,
        "wsSettings" to if (network == "ws") linkedMapOf(
            "path" to (path ?: "/"),
            "headers" to host?.let { linkedMapOf("Host" to it) },
        ) else null,
        "httpupgradeSettings" to if (network == "httpupgrade") linkedMapOf("path" to (path ?: "/"), "host" to host) else null,
        "xhttpSettings" to if (network == "xhttp") linkedMapOf("path" to (path ?: "/"), "host" to host) else null,
        "grpcSettings" to if (network == "grpc") linkedMapOf("serviceName" to (serviceName ?: "")) else null,
    )

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.contains('=') }.associate {
            java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun decodeBase64(text: String): String {
        val clean = text.trim().replace('-', '+').replace('_', '/').trimEnd('=')
        val padded = clean + "=".repeat((4 - clean.length % 4) % 4)
        return String(java.util.Base64.getDecoder().decode(padded), Charsets.UTF_8)
    }
}
