/*
 * The apps page (HomeRoute.SPLIT_TUNNEL, opened by SettingsSection.SPLIT_TUNNEL): the installed
 * apps (loadApps, off the main thread) as LanguageItemContent rows over one selection set that
 * starts from the stored choice; Save hands the set to onSave, which stores it as "enabled_apps"
 * for the next connection.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsScaffold

@Composable
fun SplitTunnelScreen(
    selected: Set<String>,
    tv: Boolean,
    onSave: (Set<String>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val apps = remember { mutableStateOf<List<InstalledApp>>(emptyList()) }
    val selection = remember(selected) { mutableStateOf(selected) }
    LaunchedEffect(tv) { loadApps(context, tv, apps) }
    SettingsScaffold(stringResource(R.string.settings_row_split_tunnel), onBack, scrollable = false) {
        SettingsComposables.subtitleText(stringResource(R.string.split_tunnel_hint))
        val items = apps.value
        val row = LanguageItemContent(items, selection)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(vertical = 4.dp)) {
            items(items.size, key = { items[it].packageName }) { row(this, it) }
        }
        SettingsComposables.PrimaryButton(stringResource(R.string.split_tunnel_save), { onSave(selection.value) }, Modifier.fillMaxWidth())
    }
}
