/*
 * The tunnel's network settings of the network page (settings/NetworkSettingsContent): the MTU,
 * null for the default 1500, and the address family preferred for the server's hostname. Stored
 * as JSON {"mtu", "ipPreference"} under "dodo.android.network.settings.v1" (MainActivity.saveNetwork).
 */
package app.network

import android.content.Context
import app.storage.FlutterPrefs
import org.json.JSONArray
import org.json.JSONObject

data class TunnelSettings(val mtu: Int? = null, val addressFamily: DnsAddressFamily = DnsAddressFamily.CONFIGURATION) {
    /** The address family under the name of the stored JSON field. */
    val ipPreference: DnsAddressFamily get() = addressFamily

    fun toJson(): String = JSONObject().put("mtu", mtu ?: JSONObject.NULL).put("ipPreference", ipPreference.jsonValue).toString()

    /**
     * The config the VPN start hands to the core with these settings and the stored LAN sharing
     * settings put in: a chosen MTU on the config's tun inbound (one is added when the config has
     * none; the VPN service takes the interface's MTU from it), the address family as the DNS
     * query strategy, and while LAN sharing is on a SOCKS inbound on all interfaces at its port,
     * with password auth when a password is required and both credentials are stored.
     */
    fun applyTo(config: String, context: Context): String {
        val root = JSONObject(config)
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray().also { root.put("inbounds", it) }
        if (mtu != null) {
            val tun = (0 until inbounds.length()).mapNotNull { inbounds.optJSONObject(it) }
                .firstOrNull { it.optString("protocol").equals("tun", ignoreCase = true) }
                ?: JSONObject().put("tag", "tun").put("protocol", "tun")
                    .put("settings", JSONObject().put("name", "xray0").put("userLevel", 8))
                    .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls").put("quic")))
                    .also { inbounds.put(it) }
            (tun.optJSONObject("settings") ?: JSONObject().also { tun.put("settings", it) }).put("mtu", mtu)
        }
        if (addressFamily != DnsAddressFamily.CONFIGURATION) {
            val dns = root.optJSONObject("dns") ?: JSONObject().also { root.put("dns", it) }
            dns.put("queryStrategy", if (addressFamily == DnsAddressFamily.IPV4) "UseIPv4" else "UseIPv6")
        }
        val lan = LanSharingParser.loadLanSharing(FlutterPrefs(context, 0))
        if (lan.enabled) {
            val settings = JSONObject().put("udp", false)
            if (lan.requiresPassword && lan.user.isNotEmpty() && lan.password.isNotEmpty()) {
                settings.put("auth", "password")
                    .put("accounts", JSONArray().put(JSONObject().put("user", lan.user).put("pass", lan.password)))
            } else {
                settings.put("auth", "noauth")
            }
            inbounds.put(JSONObject().put("tag", "dodo-lan-share").put("protocol", "socks")
                .put("listen", "0.0.0.0").put("port", lan.port).put("settings", settings))
        }
        return root.toString()
    }

    companion object {
        /** The MTU choices besides the default, as the page's note advises them: 1420, then 1380 or 1280. */
        @JvmField
        val MTU_PRESETS: List<Int> = listOf(1420, 1380, 1280)

        /** An MTU the tunnel accepts: 1280 to 1500. */
        @JvmStatic
        fun isValidMtu(value: Int): Boolean = value in 1280 until 1501

        /** The stored settings; defaults for a missing or unreadable value, an MTU out of range reads as the default. */
        @JvmStatic
        fun fromJson(text: String?): TunnelSettings {
            val json = runCatching { JSONObject(text ?: return TunnelSettings()) }.getOrNull() ?: return TunnelSettings()
            val mtu = (json.opt("mtu") as? Number)?.toInt()?.takeIf { isValidMtu(it) }
            return TunnelSettings(mtu, DnsAddressFamily.entries.firstOrNull { it.jsonValue == json.opt("ipPreference") } ?: DnsAddressFamily.CONFIGURATION)
        }
    }
}

/** The address family preferred for the server's hostname: as the configuration says, IPv4 or IPv6. */
enum class DnsAddressFamily(val jsonValue: String) {
    CONFIGURATION("configuration"),
    IPV4("ipv4"),
    IPV6("ipv6");

    companion object {
        /** The choices of the network page, in the order of its labels. */
        @JvmField
        val OPTIONS: List<DnsAddressFamily> = entries.toList()
    }
}
