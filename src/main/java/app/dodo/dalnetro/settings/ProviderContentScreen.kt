/*
 * The provider content page ("Branding and stories", HomeRoute.BRANDING, opened from the privacy
 * group of the settings list): SettingsKeyContent over the content settings store
 * (NetworkSwitchManager) and the stored keys. The keys are read off the main thread and registered
 * with the store, which chooses the first one (SubscriptionSelectionContinuation); the key menu
 * chooses another. The store keeps each change and reports it, and the page is drawn again.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.geo.SettingsScaffold
import app.layout.AppEndpoint
import app.layout.BrandingStrings
import app.layout.ConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import subscriptions.NetworkSwitchManager

@Composable
fun ProviderContentScreen(activity: MainActivity, onBack: () -> Unit) {
    val manager = remember { NetworkSwitchManager.get(activity) }
    val version = remember { mutableIntStateOf(0) }
    DisposableEffect(manager) {
        val listener = { version.intValue++; Unit }
        manager.addListener(listener)
        onDispose { manager.removeListener(listener) }
    }
    val keys = remember { mutableStateOf<List<AppEndpoint>>(emptyList()) }
    val picked = remember { mutableStateOf(false) }
    val selectedId = remember { mutableStateOf("") }
    val menuOpen = remember { mutableStateOf(false) }
    LaunchedEffect(manager) {
        val list = withContext(Dispatchers.IO) { manager.content.subscriptions().map { AppEndpoint.of(it) } }
        keys.value = list
        SubscriptionSelectionContinuation(manager.content, list, manager, picked, selectedId).invoke(this)
    }
    // Read here so that each report of the store draws the page again
    version.intValue
    val language = LanguageSettings.getCurrentOption(activity).languageCode
    val key = keys.value.firstOrNull { it.id == selectedId.value }
    val status = key?.let { manager.status(it.id) } ?: ConnectionState.notConnected
    val shown = key != null && manager.isShown(key.id)
    val stories = key != null && manager.content.patternsFor(key.id).isNotEmpty()
    SettingsScaffold(BrandingStrings.localize(language, "title"), onBack) {
        SettingsKeyContent(status == ConnectionState.loading, status == ConnectionState.unavailable, manager.showByDefault, manager,
            activity.blockManager(), language, key, status, shown, stories, menuOpen, keys.value, selectedId, activity.storiesSubscriptionId)(this)
    }
}
