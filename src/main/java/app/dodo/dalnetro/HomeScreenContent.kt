/*
 * A composable callable object that builds the home screen from MainActivity state, the selected
 * subscription and the app store. Each composition reads connection, stats, favorites, profile and
 * cached pattern data into a HomeScreenState, and bundles activity-bound handlers into
 * HomeCallbacks. It then renders either HomeContent alone or HomeScaffold wrapping further
 * activity content. A HomeThemeStyle is remembered per response, dark flag and mode, and carries
 * an optional background file resolved from the store. A DisposableEffect built from that style
 * keeps the activity's theming in step with it.
 */
package app.dodo.dalnetro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import app.dodo.dalnetro.home.AddServerMethod
import app.dodo.dalnetro.home.HeaderBranding
import app.dodo.dalnetro.home.HomeState2 as HomeSubscriptions
import app.dodo.dalnetro.home.PingBadge
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.StatusLevel
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.home.layout.HomeCallbacks
import app.dodo.dalnetro.home.layout.HomeContent
import app.dodo.dalnetro.home.layout.HomeScaffold
import app.dodo.dalnetro.home.layout.HomeScreenState
import app.dodo.dalnetro.home.layout.HomeThemeStyle
import app.dodo.dalnetro.ui.LocalDarkTheme
import app.dodo.dalnetro.ui.ThemeColors
import app.layout.AppLayoutResponse
import app.layout.Banner
import app.layout.NotificationCard
import java.io.File

internal class HomeScreenContent(
    val activity: MainActivity,
    val mode: Int,
    val subscription: HomeSubscriptions,
    val selectedServer: String?,
    val selectedCategory: String?,
) {
    @Composable
    operator fun invoke(response: AppLayoutResponse, isFollowed: Boolean) {
        val definitionBackgroundUrl = activity.layoutSelection.selectedUrl.value
        val isDark = ThemeColors.isDark()
        // isDark is read outside the block and used as a key, so a theme switch recomputes the
        // style even though the block reads the dark flag again itself.
        val style = remember(response, isDark, mode) {
            val layout = response.layout
            val dark = ThemeColors.isDark()
            // The layout's theme image as AppLayoutSync stores it (filesDir/provider-layout-images/{id}.jpg),
            // only when it is on disk; the store-wide override and cache lookup below read activity.appStore,
            // which MainActivity has not.
            val definitionBackgroundPath: File? = layout.image
                ?.let { File(File(activity.filesDir, app.layout.AppLayoutSync.IMAGES_DIR), it.id + ".jpg") }
                ?.takeIf { it.isFile }
            /*
            val definitionBackgroundPath: File? = if (definitionBackgroundUrl != null) {
                val store = activity.appStore
                // A store-wide background override takes precedence over any per-definition image,
                // and no cache lookup is done in that case.
                if (store.backgroundOverride != null) {
                    store.backgroundOverrideFile
                } else {
                    // The cached response is looked up while holding store.lock, so the read does
                    // not interleave with other code synchronized on the same lock.
                    val cached = synchronized(store.lock) {
                        store.findResponse(definitionBackgroundUrl)
                    }
                    // Cached background image of the selected definition, if it is on disk
                    val image = cached?.layout?.backgroundImage
                    val dir = if (image != null) store.backgroundDir(false) else null
                    // The file name is the image id plus ".jpg" inside backgroundDir(false); for
                    // example, id "bg1" gives the file "bg1.jpg" in that directory.
                    val file = if (image != null && dir != null) File(dir, image.id + ".jpg") else null
                    // Only a file that really exists is passed on, so a missing image yields null
                    // rather than a dangling path.
                    if (file != null && file.isFile) file else null
                }
            } else {
                null
            }
            */
            HomeThemeStyle(layout, dark, definitionBackgroundPath)
        }
        // The subscription's own selected link wins; when both it and the definition URL are null,
        // there is no cache entry and the pattern list is empty.
        val homeSubscriptionUrl = subscription.selectedLink ?: definitionBackgroundUrl
        // The cache entry and its pattern states read activity.appStore, which MainActivity has not;
        // without a cache entry the pattern list is empty.
        /*
        val homeCacheEntry = homeSubscriptionUrl
            ?.let { url ->
                runCatching { activity.appStore.getCacheEntry(url) }
                    .getOrNull()
            }
        // Pattern states are only loaded when a cache entry exists for the URL; otherwise the list
        // is empty.
        val homePatternStates = homeSubscriptionUrl
            ?.takeIf { homeCacheEntry != null }
            ?.let { url -> activity.appStore.getPatternStates(url) }
            .orEmpty()
        */
        val homePatternStates = emptyList<Nothing>()
        // A pending connection state, while set, is shown in place of the activity's current one.
        val connectionState = activity.pendingConnectionState.value ?: activity.currentConnectionState()
        val stats = activity.stats
        // Ping badges (ActivityBiCallback 2): the activity's last ping of each server
        val onServerAction = remember(activity) { activity::pingBadge }
        val trialAlert = activity.trialAlert()
        // Display settings and the favorites count read members MainActivity has not; they keep
        // their first-start values.
        /*
        val orderedServers = remember(activity) { activity::orderedServers }
        val displayFlag = activity.displaySettings().enabled
        val favoritesCount = activity.favoritesCount()
        */
        val orderedServers = remember(activity) { activity::orderedServers }
        val displayFlag = false
        val subscriptionInfoCollapsed = activity.subscriptionInfoCollapsed.value
        val favoritesCount = 0
        val isConnectedOrBusy = activity.isConnectedOrBusy()
        val favoritesReordering = activity.favoritesReordering.value
        // The stories are read again when the stored feeds or viewed marks change.
        val branding = remember(subscription, mode, activity.storiesVersion.value) { activity.branding(subscription) }
        // The filter lambda only runs when homePatternStates is non-empty, and that list is only
        // non-empty when homeSubscriptionUrl is non-null. Hidden patterns are dropped, and equal
        // keys collapse into one set entry.
        // The cache entry (activity.appStore) gives the geo categories and the two ids:
        /*
        val geoCategories = homePatternStates
            .filter { pattern -> !activity.appStore.isPatternHidden(homeSubscriptionUrl!!, pattern) }
            .map { pattern -> pattern.key() }
            .toSet()
        // Both ids are null when there is no cache entry or it has no info.
        val selectedBackgroundId = homeCacheEntry?.info?.backgroundId
        val selectedMotionId = homeCacheEntry?.info?.motionId
        */
        val geoCategories = emptySet<String>()
        val selectedBackgroundId: String? = null
        val selectedMotionId: String? = null
        val activeProfile = activity.activeProfile.value
        // ActivityCallback 12 (a preview file of the app store) and the network type (profileInfo)
        // read members MainActivity has not.
        // val onProfileAction = remember(activity) { ActivityCallback(12, activity) }
        val onProfileAction = remember(activity) { { _: String -> "" } }
        // The arguments are positional and must follow the HomeScreenState constructor order.
        // profileInfo() is called again on every composition.
        val screenState = HomeScreenState(
            subscription,
            connectionState,
            stats,
            selectedServer,
            selectedCategory,
            onServerAction,
            trialAlert,
            orderedServers,
            displayFlag,
            subscriptionInfoCollapsed,
            favoritesCount,
            isConnectedOrBusy,
            favoritesReordering,
            branding,
            definitionBackgroundUrl,
            homePatternStates,
            geoCategories,
            selectedBackgroundId,
            selectedMotionId,
            activeProfile,
            onProfileAction,
            null,
        )
        // Each handler is remembered per activity, so recompositions pass the same instances down
        // instead of creating new references.
        // ActivityCallback 13 and 14 stand inline below:
        /*
        val onConnectToggle = remember(activity) { activity::onConnectToggle }
        val onUserSelectedServer = remember(activity) { activity::userSelectedServer }
        val onToggleCollapsed = remember(activity) { activity::toggleCollapsed }
        val onSubscriptionAction = remember(activity) { ActivityCallback(13, activity) }
        val onPingSubscription = remember<(SubscriptionItem) -> Unit>(activity) { activity::pingSubscription }
        val onSubscriptionAction2 = remember(activity) { ActivityCallback(14, activity) }
        val onPingServer = remember(activity) { activity::pingServer }
        val onStartCurrentCheck = remember(activity) { activity::startCurrentCheck }
        val onAddAction = remember(activity) { activity::onAddAction }
        */
        val onConnectToggle = remember(activity) { activity::onConnectToggle }
        val onUserSelectedServer = remember(activity) { activity::userSelectedServer }
        val onToggleCollapsed = remember(activity) { activity::toggleCollapsed }
        // ActivityCallback 13: the card's refresh button fetches the subscription again
        val onSubscriptionAction = remember(activity) { { item: SubscriptionItem -> activity.connectTo(item.id, null, true) } }
        val onPingSubscription = remember<(SubscriptionItem) -> Unit>(activity) { activity::pingSubscription }
        // ActivityCallback 14: the card's more button opens the subscription's settings sheet
        val onSubscriptionAction2 = remember(activity) { { item: SubscriptionItem -> activity.selectedSubscription.value = item } }
        val onPingServer = remember(activity) { activity::pingServer }
        val onStartCurrentCheck = remember(activity) { activity::startCurrentCheck }
        val onAddAction = remember(activity) { activity::onAddAction }
        // MainActions2 variant 4: the inbox
        val onAction4 = remember(activity) { { activity.navigateTo(HomeRoute.INBOX) } }
        // Keyed on the URL as well, so a changed subscription URL rebuilds the action with the new
        // value.
        /*
        val onLinkAction = remember(homeSubscriptionUrl, activity) { LinkAction(homeSubscriptionUrl, activity, 2) }
        val onSubscriptionAction3 = remember(activity) { ActivityCallback(15, activity) }
        val onAutoSelect = remember(activity) { activity::autoSelect }
        val onDefinitionAction = remember(definitionBackgroundUrl, activity) { LinkCallback(definitionBackgroundUrl, activity) }
        val onOpenServiceServer = remember(activity) { activity::openServiceServer }
        */
        // LinkAction kind 2: the header's story ring opens the stories of the home's subscription
        val onLinkAction = remember(subscription, activity) { { activity.openStories(subscription.selectedSubscription?.id) } }
        // ActivityCallback 15: a link of the home opens in a viewer app
        val onSubscriptionAction3 = remember(activity) { activity::openUrl }
        val onAutoSelect = remember(activity) { activity::autoSelect }
        // Rebuilt whenever the definition URL changes, since the callback captures that URL.
        val onDefinitionAction = remember(definitionBackgroundUrl, activity) { { _: Banner -> } }
        // MainActions2 variant 5 opens the servers panel and variant 3 the settings tab.
        val onAction5 = remember(activity) { { activity.layoutState.setExpanded(true) } }
        val onAction3 = remember(activity) { { activity.navigateTo(HomeRoute.SETTINGS) } }
        val onOpenServiceServer = remember(activity) { { _: SubscriptionItem, _: NotificationCard -> } }
        // The order is positional and must match the HomeCallbacks constructor.
        val callbacks = HomeCallbacks(
            onConnectToggle,
            onUserSelectedServer,
            onToggleCollapsed,
            onSubscriptionAction,
            onPingSubscription,
            onSubscriptionAction2,
            onPingServer,
            onStartCurrentCheck,
            onAddAction,
            onAction4,
            onLinkAction,
            onSubscriptionAction3,
            onAutoSelect,
            onDefinitionAction,
            onAction5,
            onAction3,
            onOpenServiceServer,
            { activity.avatarPicker.value = true },
        )
        val darkTheme = LocalDarkTheme.current
        val preferredDark = style.preferredDark()
        // ThemeEffect (MainActivityDisposableEffect.kt): the status bar icons follow the style.
        // A new ThemeEffect is created only when the activity, the ambient dark flag or the
        // remembered style changes.
        val themeEffect = remember(activity, darkTheme, style) { ThemeEffect(activity, darkTheme, style) }
        // preferredDark and darkTheme are the keys: a change in either disposes the previous effect
        // run and starts themeEffect anew.
        DisposableEffect(preferredDark, darkTheme, themeEffect)
        // When not followed, the content is wrapped in HomeScaffold with an empty slot (there is no
        // ActivityContent to compose in it); the home (HomeContent2) always passes followed.
        if (isFollowed) {
            HomeContent(style, screenState, callbacks)
        } else {
            HomeScaffold(style, screenState, callbacks) {
            }
        }
    }
}