/*
 * Assembles a fixed Xray client configuration around a caller-supplied proxy outbound and returns
 * it as a JSONObject. build() lays out nested ordered maps for the log, one local SOCKS inbound,
 * three outbounds, DNS and routing. It then hands them to the shared codec in the companion
 * object, which removes null-valued entries and converts the result to JSON. Each call builds a
 * fresh map, so repeated calls give independent objects.
 */
package app.xray.config

import codec.ProxyLinkCodec
import org.json.JSONObject

/**
 * proxyOutbound is placed unchanged as the first outbound, ahead of the direct and blackhole
 * entries.
 */
class XrayConfigBuilder(
    val proxyTag: String,
    val proxyOutbound: LinkedHashMap<String, Any?>
) {
    fun build(): JSONObject {
        val config = linkedMapOf(
            "log" to linkedMapOf(
                "access" to "",
                "error" to "",
                "loglevel" to "error",
                "dnsLog" to false
            ),
            "inbounds" to listOf(
                linkedMapOf(
                    "tag" to "in_proxy",
                    "port" to 1080,
                    "protocol" to "socks",
                    "listen" to "127.0.0.1",
                    "settings" to linkedMapOf(
                        "auth" to "noauth",
                        "udp" to true,
                        "userLevel" to 8,
                        "address" to null,
                        "port" to null,
                        "network" to null
                    ),
                    "sniffing" to linkedMapOf(
                        "enabled" to false,
                        "destOverride" to null,
                        "metadataOnly" to null
                    ),
                    "streamSettings" to null,
                    "allocate" to null
                )
            ),
            "outbounds" to listOf(
                proxyOutbound,
                linkedMapOf(
                    "tag" to "direct",
                    "protocol" to "freedom",
                    "settings" to defaults.buildServerSettings().toMutableMap().apply {
                        // The settings are copied into a mutable map so that only the direct
                        // outbound gets domainStrategy UseIp, while blackhole takes the result of
                        // a separate, unmodified call.
                        put("domainStrategy", "UseIp")
                    },
                    "streamSettings" to null,
                    "proxySettings" to null,
                    "sendThrough" to null,
                    "mux" to null
                ),
                linkedMapOf(
                    "tag" to "blackhole",
                    "protocol" to "blackhole",
                    "settings" to defaults.buildServerSettings(),
                    "streamSettings" to null,
                    "proxySettings" to null,
                    "sendThrough" to null,
                    "mux" to null
                )
            ),
            "dns" to linkedMapOf(
                "servers" to listOf("8.8.8.8", "8.8.4.4")
            ),
            "routing" to linkedMapOf(
                "domainStrategy" to "UseIp",
                "domainMatcher" to null,
                "rules" to emptyList<Map<String, Any?>>(),
                "balancers" to emptyList<Map<String, Any?>>()
            )
        )
        // Null entries are stripped before the map is turned into JSON.
        return defaults.toJsonValue(defaults.stripNullValues(config) as Map<String, Any?>) as JSONObject
    }

    companion object {
        /**
         * A single codec instance is shared by every builder.
         */
        val defaults = ProxyLinkCodec()
    }
}
