/*
 * Builds the lazy-list item lambda that draws one row of the home server list, chosen by row
 * index. Each row is a Head, Server or Empty entry, and each carries the index of the subscription
 * it belongs to; a row whose index has no subscription draws nothing. Server rows put their focus
 * requester into the shared requesters map under their label while they are shown, and write the
 * label of the focused row into lastFocused[0]. Ping, connection-check and select events go back
 * out through the callbacks, along with the subscription and the item.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ThemeColors

/**
 * Returns a function of the row index instead of drawing directly, so items and
 * state.subscriptions must agree: every item's index must point at its own subscription.
 */
private fun serverListContent(
    items: List<LabelProvider>,
    state: Home,
    requesters: HashMap<String, FocusRequester>,
    lock: PingRefreshLock,
    pingBadge: (SubscriptionItem, ServerConfig) -> PingBadge,
    vpnActive: Boolean,
    connectionChecking: Boolean,
    lang: String,
    lastFocused: Array<String>,
    onServerPing: (Any, Any) -> Unit,
    onCheckCurrentConnection: () -> Unit,
    onSelectServer: (Any, Any) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = content@{ index ->
    val item = items[index]
    // All three item kinds carry a subscription index, and getOrNull turns an index outside
    // subscriptions into an empty row instead of an out-of-bounds crash.
    val sub = state.subscriptions.getOrNull(
        when (item) {
            is Head -> item.index
            is Server -> item.index
            is Empty -> item.index
        }
    ) ?: return@content
    when (item) {
        is Head -> {
            val title = sub.name.ifEmpty {
                // A blank subscription name falls back to the localized word plus the one-based
                // position, so index 2 shows the word followed by 3.
                SettingsComposables.localizedString("subscription") + " " + (item.index + 1)
            }
            // The first header gets no top padding, so the list starts flush; later headers get 12
            // dp to set the groups apart.
            Text(
                text = title,
                modifier = Modifier.padding(
                    start = 6.dp,
                    top = if (item.index == 0) 0.dp else 12.dp,
                    bottom = 2.dp
                ),
                color = ThemeColors.getPrimaryColor(),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        is Empty -> {
            Text(
                text = SettingsComposables.localizedString("tv_qr_no_servers"),
                modifier = Modifier.padding(6.dp),
                color = ThemeColors.getPrimaryColor(),
                fontSize = 14.sp,
            )
        }
        is Server -> {
            // remember keeps one requester per row across recompositions, so the map always holds
            // the same object that is attached to the modifier.
            val focusRequester = remember { FocusRequester() }
            val key = item.label()
            val server = item.server
            // registers this row's focus requester under its label while the row is shown
            DisposableEffect(key) {
                requesters[item.label()] = focusRequester
                onDispose { requesters.remove(item.label()) }
            }
            val rowState = lock.stateFor(sub.id, sub.servers.isNotEmpty())
            val pingBadge = pingBadge(sub, server)
            val isSelected = server.id == state.selectedLink
            // Refresh is offered only while rowState.refreshing is set and rowState.busy is not.
            val canRefresh = rowState.refreshing && !rowState.busy
            HomeComponents.ServerOrderSection(
                server = server,
                pingBadge = pingBadge,
                isSelected = isSelected,
                canRefresh = canRefresh,
                vpnActive = vpnActive,
                connectionChecking = connectionChecking,
                lang = lang,
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .onFocusChanged { if (it.isFocused) lastFocused[0] = item.label() },
                onPing = { onServerPing(sub, item) },
                onCheckConnection = onCheckCurrentConnection,
                onSelect = { onSelectServer(sub, item) },
            )
        }
    }
}
