/*
 * Packs several unrelated orderings into one comparator chosen by kind, casting target and both
 * values to the types that kind expects. Kind 0 defers to another comparator and uses
 * its own key only on ties, so orderings can be chained. A mismatch between kind, target and
 * element types fails with a ClassCastException. (Kinds 4 to 6, Compose's semantics and
 * layout-node orderings and a long-keyed map lookup, are library bodies and are taken out.)
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.dodo.dalnetro.home.SubscriptionItem
import org.json.JSONObject
import ping2.PingCache

class SortComparator(@JvmField val kind: Int, @JvmField val target: Any) : Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int {
        return when (kind) {
            0 -> {
                val priority = (target as PriorityComparator).compare(a, b)
                // Ties in interface priority fall back to the interface name, so equal-priority
                // addresses still get a deterministic order.
                priority.takeUnless { it == 0 } ?: compareValues((a as InterfaceAddress).name, (b as InterfaceAddress).name)
            }
            1 -> {
                val manager = target as ConnectivityManager
                // Validated networks first, Wi-Fi breaks ties.
                fun score(network: Network): Int {
                    val caps = manager.getNetworkCapabilities(network)
                    return (if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) 1 else 0) +
                            (if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) 2 else 0)
                }
                // Arguments are swapped so higher scores sort first: validated Wi-Fi scores 3,
                // validated cellular 2, unvalidated Wi-Fi 1.
                compareValues(score(b as Network), score(a as Network))
            }
            2 -> { val metrics = target as PingCache; compareValues(metrics.records[a as String]!!.measuredAtMs, metrics.records[b as String]!!.measuredAtMs) }
            3 -> {
                val cache = target as JSONObject
                fun date(id: String): Long = cache.optJSONObject(id)?.optLong("at") ?: 0L
                // The newest at timestamp comes first; ids missing from the cache count as 0 and
                // sort last.
                compareValues(date(b as String), date(a as String))
            }
            else -> {
                val ids = target as List<String>
                // Ids absent from the list rank Int.MAX_VALUE and therefore come after every
                // listed id.
                fun rank(id: String) = ids.indexOf(id).takeIf { it >= 0 } ?: Int.MAX_VALUE
                compareValues(rank((a as SubscriptionItem).id), rank((b as SubscriptionItem).id))
            }
        }
    }
}
