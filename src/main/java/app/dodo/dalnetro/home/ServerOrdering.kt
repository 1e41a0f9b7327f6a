/*
 * The order of a subscription's servers on the home list (MainActivity.orderedServers), by the
 * order chosen for it (SubscriptionItem.serverOrder): PROVIDER keeps the provider's order, NAME
 * compares the names naturally ("Server 2" before "Server 10"; NaturalOrderComparator, as
 * SwitchFunction kind 7 compares two ServerItem names), PING puts the lowest positive latency
 * first and sends excluded servers and those without a positive latency last (the rule of
 * L2.OrderComparator mode 1). The sorts are stable, so ties keep the provider's order.
 */
package app.dodo.dalnetro.home

import app.subscription.JsonValue
import java.text.Collator

internal object ServerOrdering {

    // Digit runs and the text between them are the chunks the natural order compares.
    private val nameOrder = NaturalOrderComparator(Regex("\\d+|\\D+"), Collator.getInstance())

    @JvmStatic
    fun ordered(servers: List<ServerItem>, order: JsonValue, latency: (ServerItem) -> Int?, excluded: (ServerItem) -> Boolean): List<ServerItem> =
        when (order) {
            JsonValue.PROVIDER -> servers
            JsonValue.NAME -> servers.sortedWith { a, b -> nameOrder.compare(a.name, b.name) }
            JsonValue.PING -> servers.sortedBy { server ->
                if (excluded(server)) Int.MAX_VALUE else latency(server)?.takeIf { it > 0 } ?: Int.MAX_VALUE
            }
        }
}
