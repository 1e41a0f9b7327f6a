package app.xray.config

import org.json.JSONArray
import org.json.JSONObject
import app.subscription.InvalidArgumentException
import util.AppHelpers

class Hysteria2Config(
    val host: String,
    val port: Int?,
    val portRanges: List<String>?,
    val hopInterval: String?,
    val password: String?,
    val serverName: String?,
    val alpn: List<String>?,
    val fingerprint: String?,
    val obfsType: String?,
    val obfsPassword: String?,
    val pinnedCertSha256: String?,
    val verifyName: String?,
    val echConfigList: String?,
    val reserved: String?,
    val upMbps: Double?,
    val downMbps: Double?,
) {
    /** The config under the name the builders' callers use (XrayConfigBuilder.build). */
    fun build(): JSONObject = toJson()

    fun toJson(): JSONObject {
        // The port falls back first to the first range start that is a valid port, then to 443.
        // With port null and ranges ["20000:30000"], the split gives 20000.
        val port = port
            ?: portRanges.orEmpty()
                .firstNotNullOfOrNull { it.trim().split('-', ':').firstOrNull()?.toIntOrNull()?.takeIf { value -> value in 1..65535 } }
            ?: 443
        // Only an explicit port can fail here, such as 0 or 70000, because the fallback values are
        // already in range.
        if (port !in 1..65535) throw InvalidArgumentException("В ссылке Hysteria2 не указан корректный порт")
        val password = password?.trim()?.takeIf(String::isNotEmpty)
            ?: throw InvalidArgumentException("В ссылке Hysteria2 не указан пароль")
        // SNI defaults to the host when blank, and ALPN defaults to h3 when the list is null or
        // empty.
        val tls = JSONObject()
            .put("serverName", serverName?.trim()?.takeIf(String::isNotEmpty) ?: host)
            .put("alpn", JSONArray(alpn?.takeIf(List<String>::isNotEmpty) ?: listOf("h3")))
        fingerprint?.trim()?.takeIf(String::isNotEmpty)?.let { tls.put("fingerprint", it) }
        AppHelpers.normalizeCertPins(pinnedCertSha256)?.let { tls.put("pinnedPeerCertSha256", it) }
        verifyName?.trim()?.takeIf(String::isNotEmpty)?.let { tls.put("verifyPeerCertByName", it) }
        echConfigList?.trim()?.takeIf(String::isNotEmpty)?.let { tls.put("echConfigList", it) }

        val stream = JSONObject()
            .put("network", "hysteria")
            .put("method", "hysteria")
            .put("hysteriaSettings", JSONObject().put("version", 2).put("auth", password))
            .put("security", "tls")
            .put("tlsSettings", tls)
        val normalizedObfs = obfsType?.trim()?.lowercase()
        val salamander = obfsPassword?.trim()?.takeIf(String::isNotEmpty)
        val finalmask = JSONObject()
        // Salamander is added only when the type matches without regard to case and a non-blank
        // password is present. Any other obfs type is dropped.
        if (normalizedObfs == "salamander" && salamander != null) {
            finalmask.put(
                "udp",
                JSONArray().put(
                    JSONObject()
                        .put("type", "salamander")
                        .put("settings", JSONObject().put("password", salamander)),
                ),
            )
        }
        val quicParams = JSONObject()
        // Bandwidth values of zero or less are omitted. Positive ones get a " mbps" suffix.
        upMbps?.takeIf { it > 0.0 }?.let { quicParams.put("brutalUp", "${AppHelpers.formatDecimal(it)} mbps") }
        downMbps?.takeIf { it > 0.0 }?.let { quicParams.put("brutalDown", "${AppHelpers.formatDecimal(it)} mbps") }
        // Colons become dashes, and only digit or digit-range entries survive: [" 1000:2000 ",
        // "x", "3000"] yields "1000-2000,3000". If nothing is valid, the result is null and no
        // hopping is configured.
        val realPorts = portRanges
            ?.map { it.trim().replace(':', '-') }
            ?.filter { it.matches(Regex("^\\d+(?:-\\d+)?$")) }
            ?.joinToString(",")
            ?.takeIf(String::isNotEmpty)
        // After the trailing s is stripped, "2s" gives 5 and "7200" gives 3600. "10-20" is kept as
        // text, and "abc" falls back to 30.
        if (realPorts != null) {
            // Интервал в секундах (5..3600) либо диапазон "min-max"; по умолчанию 30.
            val interval = hopInterval
                ?.trim()
                ?.lowercase()
                ?.removeSuffix("s")
                ?.takeIf(String::isNotEmpty)
                ?.let { value -> value.toIntOrNull()?.coerceIn(5, 3_600) ?: value.takeIf { Regex("^\\d+-\\d+$").matches(it) } }
                ?: 30
            quicParams.put("udpHop", JSONObject().put("ports", realPorts).put("interval", interval))
        }
        if (quicParams.length() > 0) finalmask.put("quicParams", quicParams)
        // finalmask is attached only when it gained udp or quicParams, so a plain link produces no
        // empty object.
        if (finalmask.length() > 0) stream.put("finalmask", finalmask)

        // DNS uses local DoH resolvers with IPv4 only. The first routing rule sends port 53 to the
        // dodo-dns outbound, before the catch-all rule sends all other TCP and UDP to proxy.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", JSONObject().put("servers", JSONArray(listOf("https+local://1.1.1.1/dns-query", "https+local://8.8.8.8/dns-query"))).put("queryStrategy", "UseIPv4"))
            .put("inbounds", JSONArray())
            .put("outbounds", JSONArray()
                .put(JSONObject()
                    .put("tag", "proxy")
                    .put("protocol", "hysteria")
                    .put("settings", JSONObject().put("version", 2).put("address", host).put("port", port))
                    .put("streamSettings", stream))
                .put(JSONObject().put("tag", "dodo-dns").put("protocol", "dns").put("settings", JSONObject()))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", JSONArray()
                .put(JSONObject().put("type", "field").put("network", "tcp,udp").put("port", 53).put("outboundTag", "dodo-dns"))
                .put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "proxy"))))
    }
}
