/*
 * Builds the home screen as a two-pane row: the left column shows branding, the connection panel
 * and the active subscription's card and tabs, and the right pane shows either an empty state or
 * one flat list of servers from all subscriptions, with a location card laid over it. The active
 * subscription is chosen from a local tab selection, then the subscription holding the selected
 * address, then the first one. The grouped list is rebuilt when the state or ordering function
 * changes, and a tab click scrolls the shared list state to that subscription's first item. Focus
 * moves to the connect button when subscriptions go from none to some.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.settings.readSettings
import app.dodo.dalnetro.ui.ScreenHorizontalPadding
import app.dodo.dalnetro.ui.ScreenVerticalPadding
import app.dodo.dalnetro.ui.overlayBackground
import app.dodo.dalnetro.ui.screenPadding
import content.EmptyContent
import kotlinx.coroutines.launch

/**
 * Holds only local UI state, the tab selection and the emptiness flag, and passes every user
 * action up through the callbacks.
 */
@Composable
fun HomeContent(
    state: HomeState,
    phase: ConnectionPhase,
    elapsed: () -> Long,
    statusText: String?,
    onConnectToggle: () -> Unit,
    onSelectServer: (String, ServerConfig) -> Unit,
    onRefresh: (Subscription) -> Unit,
    pingBadge: (ServerConfig, Int) -> String?,
    lock: ServerLock,
    onPing: (Subscription) -> Unit,
    onMore: (Subscription) -> Unit,
    emptyContent: EmptyContent?,
    onEnterManually: () -> Unit,
    locationLoading: Boolean,
    orderServers: (Subscription) -> List<ServerConfig>,
    onServerPing: (String, ServerConfig) -> Unit,
    showLatency: Boolean,
    onCheckCurrentConnection: () -> Unit,
    branding: Branding,
    onOpenStories: () -> Unit,
    connectRequester: FocusRequester,
    visible: Boolean
) {
    // 基础关键数据
    val allSubscriptions = state.subscriptions
    // With a single subscription there are no group heads in the list and no tabs, so the list
    // holds only server rows.
    val showGroupHead = allSubscriptions.size > 1
    val language = readSettings(LocalContext.current).language

    // Remembered with no key, so if the chosen subscription disappears the lookup below fails and
    // the fallback order applies.
    var activePairingId by remember { mutableStateOf<String?>(null) }
    // 优先用户选中的订阅，其次包含当前服务器的订阅，最后取第一个
    val activePairing = allSubscriptions.find { it.id == activePairingId }
        ?: allSubscriptions.find { sub ->
            sub.servers.any { s -> s.address == state.selectedAddress }
        }
        ?: allSubscriptions.firstOrNull()

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Flattens all subscriptions into one list so that one list state can scroll across groups;
    // the per-subscription index is stored in every item.
    val groupedServers = remember(orderServers, state) {
        val items = mutableListOf<ServerListItem>()
        for ((index, sub) in allSubscriptions.withIndex()) {
            // When heads are shown, the head is the first item of its group, so it becomes the
            // scroll target for a tab click.
            if (showGroupHead) items.add(ServerListItem.Head(sub.id, index))
            val displayOrder = orderServers(sub)
            // 同名服务器按出现次序编号
            val nameCounter = HashMap<String, Int>()
            for (server in displayOrder) {
                // Counts are keyed by address; for addresses a, b, a the indices come out as 0, 0,
                // 1. The merge returns the new count, so subtracting one gives the zero-based
                // repeat number.
                val dupIndex = nameCounter.merge(server.address, 1) { a, b -> a + b }!! - 1
                items.add(ServerListItem.Server(sub.id, index, server, dupIndex))
            }
            // A subscription with no servers still gets one row, so it stays visible and a tab
            // click has a row to scroll to.
            if (displayOrder.isEmpty()) items.add(ServerListItem.EmptyItem(sub.id, index))
        }
        items
    }

    // 列表从空变为非空时，把焦点交给连接按钮
    val isEmpty = allSubscriptions.isEmpty()
    // Seeded with the first value, so a screen that opens with subscriptions already loaded does
    // not take focus.
    var wasEmpty by remember { mutableStateOf(isEmpty) }
    LaunchedEffect(isEmpty) {
        // Focus is requested only on an empty to non-empty change while the screen is visible;
        // afterwards the flag is updated, so later changes compare against the new value.
        if (wasEmpty && !isEmpty && visible) connectRequester.requestFocus()
        wasEmpty = isEmpty
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .screenPadding()
            .padding(top = ScreenVerticalPadding, end = ScreenHorizontalPadding, bottom = ScreenVerticalPadding)
    ) {
        Column(
            modifier = Modifier
                .weight(0.4f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
        ) {
            BrandingHeader(state, branding, onOpenStories)
            Spacer(Modifier.height(14.dp))
            // The requester goes to the connect panel only when a subscription exists; otherwise
            // the no-subscription card gets it, so only one composable holds it at a time.
            ConnectionPanel(
                state,
                phase,
                elapsed,
                statusText,
                onConnectToggle,
                if (activePairing == null) null else connectRequester
            )
            Spacer(Modifier.height(14.dp))
            if (activePairing == null) {
                NoSubscriptionCard(onEnterManually, connectRequester)
            } else {
                SubscriptionCard(
                    activePairing,
                    allSubscriptions.indexOf(activePairing),
                    lock,
                    language,
                    onPing,
                    onRefresh,
                    onMore
                )
                if (showGroupHead) {
                    Spacer(Modifier.height(12.dp))
                    SubscriptionTabs(allSubscriptions, activePairing.id) { id ->
                        activePairingId = id
                        // 滚动到该订阅在列表中的位置
                        scope.launch {
                            // Searches the list as built at click time; if no row matches, it does
                            // not scroll.
                            val target = groupedServers.indexOfFirst { it.subscriptionId == id }
                            if (target >= 0) listState.animateScrollToItem(target)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.width(24.dp))

        Box(
            modifier = Modifier
                .weight(0.6f)
                .fillMaxHeight()
        ) {
            // With no subscriptions the grouped list is empty, so the empty view replaces the
            // list.
            if (allSubscriptions.isEmpty()) {
                EmptyServerList(emptyContent)
            } else {
                ServerList(
                    groupedServers,
                    state,
                    listState,
                    pingBadge,
                    lock,
                    phase == ConnectionPhase.CONNECTED,
                    showLatency,
                    language,
                    onSelectServer,
                    onServerPing,
                    onCheckCurrentConnection
                )
            }

            // 位置状态卡片，仅在可见时展示
            val location = rememberLocationState()
            // The location card wins over the loading card; neither is drawn while the screen is
            // not visible.
            if (location != null && visible) {
                SubscriptionStatusItem(
                    location = location,
                    allSubscriptions = allSubscriptions,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .heightIn(max = 460.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(overlayBackground())
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                )
            } else if (locationLoading && visible) {
                LoadingSubscriptionCard(
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}
