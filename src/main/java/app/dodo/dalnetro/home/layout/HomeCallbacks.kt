/*
 * Groups seventeen event handlers into one immutable holder so they travel together as a single
 * argument. Most take a String, and some add a ServerFetchWorker, ProfileFetchWorker or banner
 * message; the class only stores them and calls none itself.
 */
package app.dodo.dalnetro.home.layout

import app.dodo.dalnetro.home.AddServerMethod
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.layout.Banner
import app.layout.NotificationCard

internal class HomeCallbacks(
    val onConnectToggle: () -> Unit,
    val onSelectServer: (SubscriptionItem, ServerItem) -> Unit,
    @JvmField val onToggleCollapsed: (SubscriptionItem) -> Unit,
    @JvmField val onRefresh: (SubscriptionItem) -> Unit,
    @JvmField val onPing: (SubscriptionItem) -> Unit,
    @JvmField val onMore: (SubscriptionItem) -> Unit,
    val onServerPing: (SubscriptionItem, ServerItem) -> Unit,
    val onCheckCurrentConnection: () -> Unit,
    val onAddAction: (AddServerMethod) -> Unit,
    val onOpenInbox: () -> Unit,
    val onOpenStories: () -> Unit,
    val onOpenUrl: (String) -> Unit,
    val onAutoSelect: (SubscriptionItem) -> Unit,
    val onAnnouncementTap: (Banner) -> Unit,
    val onOpenServersTab: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onServiceServer: (SubscriptionItem, NotificationCard) -> Unit,
    // The header's avatar opens the avatar sheet
    val onOpenAvatar: () -> Unit = {},
)
