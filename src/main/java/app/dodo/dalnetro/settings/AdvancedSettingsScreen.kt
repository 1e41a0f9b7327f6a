/*
 * The advanced page (HomeRoute.ADVANCED): the list SettingsListContent lays out, with its title
 * item (AdvancedTitleItem, built there as HelpContentLambda(languageTag, 8)) and its fixed
 * sections (AdvancedListItems, built there as SettingsListItems(kind, openSetting)). The
 * sections' rows report a SettingsSection to openSetting, as the settings list's rows do.
 */
package app.dodo.dalnetro.settings

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.SettingsEthernet
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.dodo.dalnetro.ui.SettingsRow
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.TopBar

/** The title of the advanced list in the language languageTag (kind 8), with the back arrow and the page's intro. */
class AdvancedTitleItem(val languageTag: String, val kind: Int) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val back = LocalOnBackPressedDispatcherOwner.current
        Column {
            TopBar(stringResource(R.string.settings_row_advanced)) { back?.onBackPressedDispatcher?.onBackPressed() }
            SettingsComposables.subtitleText(LocalizedStrings2.translate(languageTag, "advancedSettingsIntro"),
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        }
    }
}

/**
 * The fixed sections of the advanced list by kind: 3 the ping and network pages, 4 the connection
 * check, 5 the geodata; 2 and 1 are the gaps before the first row and after the last.
 */
class AdvancedListItems(val kind: Int, val openSetting: (Any?) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        when (kind) {
            3 -> Box(SettingsComposables.cardModifier(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), 0.dp)) {
                Column {
                    SettingsRow(icon = Icons.Rounded.Speed, title = SettingsComposables.translateText("ping_settings_title"), onClick = { openSetting(SettingsSection.PING) })
                    SettingsRow(icon = Icons.Rounded.SettingsEthernet, title = stringResource(R.string.settings_row_network),
                        subtitle = stringResource(R.string.settings_row_network_sub), onClick = { openSetting(SettingsSection.NETWORK) })
                }
            }
            4 -> Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                app.dodo.dalnetro.ui.ClickableRow(Icons.Rounded.NetworkCheck, stringResource(R.string.settings_row_connection_check), null) {
                    openSetting(SettingsSection.CONNECTION_CHECK)
                }
            }
            5 -> Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                app.dodo.dalnetro.ui.ClickableRow(Icons.Rounded.TravelExplore, stringResource(R.string.settings_row_geodata), null) {
                    openSetting(SettingsSection.GEODATA)
                }
            }
            else -> Spacer(Modifier.height(if (kind == 1) 48.dp else 8.dp))
        }
    }
}

/**
 * The advanced page over the activity's stored values: connect on launch, the fastest server on
 * launch (shown while connect on launch is on), the kill switch, LAN sharing and server failover.
 */
@Composable
fun AdvancedSettingsScreen(
    openSetting: (Any?) -> Unit,
    autoConnect: Boolean,
    onAutoConnect: (Boolean) -> Unit,
    preferFastest: Boolean,
    onFastest: (Boolean) -> Unit,
    failover: Boolean,
    onFailover: (Boolean) -> Unit,
    unlocked: Boolean,
) {
    val list = SettingsListContent(autoConnect, !unlocked, false, SettingsComposables.currentLanguage(), openSetting,
        onAutoConnect, onFastest, preferFastest, onFailover, failover)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 0.dp), contentPadding = PaddingValues(bottom = 24.dp), content = list)
}
