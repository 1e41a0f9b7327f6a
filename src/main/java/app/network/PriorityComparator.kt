/*
 * Orders interface addresses by interface-name priority when kind is 0, and provider network
 * records by subscription id for any other kind.
 */
package app.network

import java.util.Locale

class PriorityComparator(@JvmField val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return when (kind) {
            0 -> {
                // Names are lowercased first, so WLAN0 ranks like wlan0 at 0; equal priorities
                // return 0 for a wrapping comparator to break.
                val left = a as InterfaceAddress
                val right = b as InterfaceAddress
                compareValues(
                    LanAddressFinder.interfacePriority(left.name.lowercase(Locale.ROOT)),
                    LanAddressFinder.interfacePriority(right.name.lowercase(Locale.ROOT)),
                )
            }
            else -> {
                val left = a as ProviderNetworkRecord
                val right = b as ProviderNetworkRecord
                compareValues(left.subscriptionId, right.subscriptionId)
            }
        }
    }
}
