/*
 * The settings tab of the home body (HomeRoute.SETTINGS): the settings list
 * (SettingsListContent2) over the activity's stored values. A row's section goes to
 * MainActivity.onSettingsAction; the connect-on-launch switch is stored by the activity. The list
 * stands on the screen container's background, the theme's.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.translateText

@Composable
fun SettingsTab(activity: MainActivity) {
    val language = SettingsComposables.currentLanguage()
    val list = SettingsListContent2(
        showOnlyEssentials = activity.isTv(),
        showSettingsAction = true,
        title = translateText("settings"),
        subtitle = stringResource(R.string.settings_list_subtitle),
        onContentAction = {},
        onHeaderAction = {},
        autoConnectEnabled = activity.isAutoConnectOnLaunch(),
        onAutoConnectToggle = { activity.setAutoConnectOnLaunch(it) },
        onSettingsEvent = { if (it is SettingsSection) MainActivity.onSettingsAction(activity, it) },
        language = language,
        connectionEnabled = activity.isConnectedOrBusy(),
        // Available while a key is added; the switch connects or disconnects as the home's control does
        connectionAvailable = activity.profile.value.subscriptions.isNotEmpty(),
        onConnectionToggle = { activity.onConnectToggle() },
        assistantEnabled = activity.isAssistantEnabled(),
        onAssistantToggle = { activity.setAssistantEnabled(it) },
        debugLoggingEnabled = activity.diagnosticsEnabled.value,
    )
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 24.dp, bottom = 120.dp), content = list)
}
