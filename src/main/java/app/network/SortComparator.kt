/*
 * Packs several unrelated orderings into one comparator chosen by kind, casting target and both
 * values to the types that kind expects. Kinds 0, 5 and 6 defer to another comparator and use
 * their own key only on ties, so orderings can be chained. A mismatch between kind, target and
 * element types fails with a ClassCastException.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.collection.D_2
import androidx.compose.ui.node.L_2
import androidx.compose.ui.semantics.q
import app.dodo.dalnetro.home.SubscriptionItem
import org.json.JSONObject

class SortComparator(@JvmField val kind: Int, @JvmField val target: Any) : Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    constructor(comparator: Comparator<Any?>) : this(5, comparator)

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
            4 -> { val times = target as D_2; val left = (a as Number).toLong(); val right = (b as Number).toLong(); compareValues(times.c(left), times.c(right)) }
            5 -> { val previous = target as Comparator<Any?>; previous.compare(a, b).takeUnless { it == 0 } ?: L_2.W.compare((a as q).c, (b as q).c) }
            6 -> {
                val previous = target as SortComparator
                previous.compare(a, b).takeUnless { it == 0 } ?: compareValues((a as q).g, (b as q).g)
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
