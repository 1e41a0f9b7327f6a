/*
 * Groups seventeen event handlers into one immutable holder so they travel together as a single
 * argument. Most take a String, and some add a ServerFetchWorker, ProfileFetchWorker or banner
 * message; the class only stores them and calls none itself.
 */
package app.dodo.dalnetro.home.layout

internal class HomeCallbacks(
    val onConnectToggle: () -> Unit,
    val onSelectServer: (String, ServerFetchWorker) -> Unit,
    val onToggleCollapsed: (String) -> Unit,
    val onRefresh: (String) -> Unit,
    val onPing: (String) -> Unit,
    val onMore: (String) -> Unit,
    val onServerPing: (profileId: String, link: ServerFetchWorker) -> Unit,
    val onCheckCurrentConnection: () -> Unit,
    val onAddAction: (ProfileFetchWorker) -> Unit,
    val onOpenInbox: () -> Unit,
    val onOpenStories: () -> Unit,
    val onOpenUrl: (String) -> Unit,
    val onAutoSelect: (String) -> Unit,
    val onAnnouncementTap: (InterfaceBannerMessage) -> Unit,
    val onOpenServersTab: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onServiceServer: (ServerFetchWorker, serviceId: String) -> Unit,
)
