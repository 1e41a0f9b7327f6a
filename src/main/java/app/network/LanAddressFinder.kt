/*
 * Collects private IPv4 addresses of active, non-loopback local interfaces and drops cellular,
 * tunnel and virtual interfaces by name prefix. It returns the addresses ordered with Wi-Fi first.
 * A failed interface enumeration yields an empty list instead of an exception.
 */
package app.network

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

internal object LanAddressFinder {
    @JvmField
    val ignoredPrefixes = listOf(
        "lo", "tun", "rmnet", "r_rmnet", "rev_rmnet", "ccmni", "seth", "pdp", "wwan", "ppp", "ipsec",
        "clat", "v4-", "dummy", "ifb", "sit", "ip6tnl", "ip_vti", "ip6_vti", "gre", "erspan", "veth",
        "epdg", "radio",
    )

    // Lower values are preferred: wlan0, other Wi-Fi, Ethernet, hotspot, anything else.
    @JvmStatic
    fun interfacePriority(name: String): Int = when {
        name == "wlan0" -> 0
        name.startsWith("wlan") -> 1
        name.startsWith("eth") -> 2
        name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap") -> 3
        else -> 4
    }

    @JvmStatic
    fun findLanAddresses(): List<String> {
        val interfaces = runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull().orEmpty()
        // Sorting comes before distinct, so an address found on several interfaces is kept at its
        // best-priority position.
        return interfaces.flatMap { network ->
            if (!runCatching { network.isUp && !network.isLoopback }.getOrDefault(false)) return@flatMap emptyList()
            network.inetAddresses.toList()
                .filterIsInstance<Inet4Address>()
                .mapNotNull { address -> address.hostAddress?.trim().orEmpty().takeIf(String::isNotEmpty)?.let { InterfaceAddress(network.name.orEmpty(), it) } }
        }.asSequence()
            .filter {
                val name = it.name.lowercase(Locale.ROOT)
                // Prefix matching also catches numbered names such as rmnet_data0 or tun0.
                if (name.isEmpty() || ignoredPrefixes.any { prefix -> name.startsWith(prefix) }) return@filter false
                val parts = it.address.split('.')
                // Comparing each part with its own integer text rejects forms such as 010 or +1,
                // as well as values above 255.
                if (parts.size != 4 || parts.any { part -> part.toIntOrNull()?.takeIf { value -> value in 0..255 && part == value.toString() } == null }) return@filter false
                val a = parts[0].toInt()
                val b = parts[1].toInt()
                // Private IPv4 ranges only.
                a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168)
            }
            .sortedWith(SortComparator(0, PriorityComparator(0)))
            .map { it.address }
            .distinct()
            .toList()
    }
}
