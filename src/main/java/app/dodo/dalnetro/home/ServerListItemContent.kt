/*
 * Renders one lazy-list row chosen by the type of items[index]: a subscription header, a server
 * row inside a rounded card, or the card's closing footer. Every row first resolves its
 * subscription through item.count and gets a ping-refresh state from lock, which the header and
 * server rows share. Server rows derive their selection, unmatched-network and ping flags from
 * state and from remembered per-network names. They also wrap the subscription-bound callbacks in
 * remembered lambdas before handing them to ServerRow.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.network.NetworkType

// Content of one row of the home server list: a subscription header, a server row or the closing bottom piece.
private class ServerListItemContent(
    private val items : List<HomeItemState>,
    private val state : HomeState2,
    private val lock : PingRefreshLock,
    private val onToggleCollapsed : (Any?) -> Any?,
    private val onRefresh : (Any?) -> Any?,
    private val onPing : (Any?) -> Any?,
    private val onMore : (Any?) -> Any?,
    private val onServiceServer : (Any?, Any?) -> Any?,
    private val currentNetwork : NetworkType,
    private val pingBadge : (Any?, Any?) -> Any?,
    private val vpnActive : Boolean,
    private val connectionChecking : Boolean,
    private val onServerPing : (Any?, Any?) -> Any?,
    private val onCheckCurrentConnection : () -> Any?,
    private val onSelectServer : (Any?, Any?) -> Any?
) {

    @Composable
    operator fun invoke(
        scope : LazyItemScope,
        index : Int
    ) {
        val item = items[index]
        // item.count indexes state.subscriptions for every kind of row, so it must be in range
        // even for footers.
        val subscription = state.subscriptions[item.count]
        // The second argument tells lock whether the subscription has any servers.
        val pingRefreshState = lock.stateFor(subscription.id, subscription.servers.isNotEmpty())
        when (item) {
            is HeadItem -> SubscriptionHeaderCard(
                subscription,
                item.subscriptionIndex,
                item.segment,
                onToggleCollapsed,
                onRefresh,
                pingRefreshState,
                onPing,
                onMore,
                LazyItemScope.a(scope),
                onServiceServer
            )

            is Server2 -> {
                // The last server gets CardPosition.BOTTOM with 12 dp of outer and 16 dp of inner
                // bottom padding; other servers use MIDDLE with no bottom padding.
                val last = item.last
                val server = item.server
                Box(
                    modifier = applyCornerShape(
                        LazyItemScope.a(scope)
                            .padding(bottom = if (last) 12.dp else 0.dp)
                            .fillMaxWidth(),
                        if (!last) CardPosition.MIDDLE else CardPosition.BOTTOM
                    ).padding(start = 16.dp, end = 16.dp, bottom = if (last) 16.dp else 0.dp)
                ) {
                    // Recomputed only when subscription or currentNetwork changes.
                    val unmatchedNames = remember(subscription, currentNetwork) {
                        subscription.getUnmatchedNames(currentNetwork)
                    }
                    val badge = pingBadge(subscription, server)
                    val link = server.link
                    val selected = link == state.selectedLink
                    // A selected server is never marked unmatched, even when its link is in the
                    // unmatched names.
                    val unmatched = link in unmatchedNames && link != state.selectedLink
                    // Pinging is enabled only when auto refresh is on and no refresh of the
                    // selected server is running.
                    val pingEnabled = pingRefreshState.autoRefreshEnabled && !pingRefreshState.isSelectedRefreshing
                    // Keyed on the callback, subscription and item, so ServerRow receives the same
                    // lambda instance across recompositions until one of them changes.
                    val onPingServer = remember(onServerPing, subscription, item) {
                        { onServerPing(subscription, item.server) }
                    }
                    val onSelect = remember(onSelectServer, subscription, item) {
                        { onSelectServer(subscription, item.server) }
                    }
                    ServerRow(
                        server,
                        badge,
                        selected,
                        unmatched,
                        pingEnabled,
                        vpnActive,
                        connectionChecking,
                        onPingServer,
                        onCheckCurrentConnection,
                        onSelect
                    )
                }
            }

            is FooterItem -> Box(
                applyCornerShape(
                    LazyItemScope.a(scope)
                        .padding(bottom = 12.dp)
                        .fillMaxWidth()
                        .height(28.dp),
                    CardPosition.BOTTOM
                )
            )
        }
    }
}
