/*
 * The tunnel's network settings of the network page (settings/NetworkSettingsContent): the MTU,
 * null for the default 1500, and the address family preferred for the server's hostname. Stored
 * as JSON {"mtu", "ipPreference"} under "dodo.android.network.settings.v1" (MainActivity.saveNetwork).
 */
package app.network

import org.json.JSONObject

data class TunnelSettings(val mtu: Int? = null, val addressFamily: DnsAddressFamily = DnsAddressFamily.CONFIGURATION) {
    /** The address family under the name of the stored JSON field. */
    val ipPreference: DnsAddressFamily get() = addressFamily

    fun toJson(): String = JSONObject().put("mtu", mtu ?: JSONObject.NULL).put("ipPreference", ipPreference.jsonValue).toString()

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
            val o = runCatching { JSONObject(text ?: return TunnelSettings()) }.getOrNull() ?: return TunnelSettings()
            val mtu = (o.opt("mtu") as? Number)?.toInt()?.takeIf { isValidMtu(it) }
            return TunnelSettings(mtu, DnsAddressFamily.entries.firstOrNull { it.jsonValue == o.opt("ipPreference") } ?: DnsAddressFamily.CONFIGURATION)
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
