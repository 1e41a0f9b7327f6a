/*
 * The row groups of the settings list (SettingsListContent2 builds them as HomeSheetContent(kind,
 * onSettingsEvent)). Each row names one SettingsSection and reports it to onSettingsEvent when
 * tapped, which MainActivity.onSettingsAction turns into the page. Kind 8 is the general group
 * (with the theme switch), 9
 * and 10 the network groups, 11 privacy, 12 and 6 about, 7 support.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallSplit
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.SettingsEthernet
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.translateText
import app.dodo.dalnetro.ui.SettingsRow
import app.dodo.dalnetro.ui.SwitchRowContent
import app.dodo.dalnetro.ui.ThemeColors
import app.layout.BrandingStrings

class SettingsSectionRows(val kind: Int, val onSettingsEvent: (Any?) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(SettingsComposables.cardModifier(Modifier.padding(horizontal = 16.dp), 0.dp)) {
            Column {
                when (kind) {
                    8 -> {
                        row(Icons.AutoMirrored.Rounded.CallSplit, stringResource(R.string.settings_row_split_tunnel), SettingsSection.SPLIT_TUNNEL)
                        row(Icons.Rounded.Hub, translateText("smart_routing_title"), SettingsSection.ROUTING)
                        row(Icons.Rounded.Tune, stringResource(R.string.settings_row_advanced), SettingsSection.ADVANCED)
                        // The theme switch of home/HomeSheetContent (kind 2): the icon follows the
                        // theme, and a change goes to MainActivity.setDarkTheme, which stores themeMode.
                        val dark = ThemeColors.isDark()
                        val activity = LocalContext.current as? app.dodo.dalnetro.MainActivity
                        SwitchRowContent(if (dark) Icons.Rounded.DarkMode else Icons.Rounded.LightMode, SettingsComposables.localizedString("appearance_theme"),
                            SettingsComposables.localizedString("appearance_theme_sub"), dark, true) { activity?.setDarkTheme(it) }
                    }
                    9 -> {
                        row(Icons.Rounded.Speed, translateText("ping_settings_title"), SettingsSection.PING)
                        row(Icons.Rounded.SettingsEthernet, stringResource(R.string.settings_row_network), SettingsSection.NETWORK,
                            stringResource(R.string.settings_row_network_sub))
                    }
                    10 -> {
                        row(Icons.Rounded.TravelExplore, stringResource(R.string.settings_row_geodata), SettingsSection.GEODATA)
                        row(Icons.Rounded.NetworkCheck, stringResource(R.string.settings_row_connection_check), SettingsSection.CONNECTION_CHECK)
                    }
                    11 -> {
                        row(Icons.Rounded.PrivacyTip, translateText("privacy_policy"), SettingsSection.PRIVACY)
                        row(Icons.Rounded.NotificationsActive, stringResource(R.string.settings_row_system_permission), SettingsSection.SYSTEM_PERMISSION)
                        // Branding and stories: the provider content of the keys' services, chosen per key
                        val languageCode = SettingsComposables.currentLanguage()
                        val activity = LocalContext.current as? app.dodo.dalnetro.MainActivity
                        SettingsRow(icon = Icons.Rounded.AutoStories, title = BrandingStrings.localize(languageCode, "title"),
                            subtitle = BrandingStrings.localize(languageCode, "entrySub"),
                            onClick = { activity?.navigateTo(app.dodo.dalnetro.HomeRoute.BRANDING) })
                        // While a reset runs the flag picks the in-progress title (and the row's
                        // click is ignored by MainActivity.onSettingsAction)
                        val resetting = (LocalContext.current as? app.dodo.dalnetro.MainActivity)?.resetInProgress?.value == true
                        row(Icons.Rounded.RestartAlt, translateText(if (resetting) "resetApplicationInProgress" else "resetApplication"), SettingsSection.RESET,
                            translateText("resetApplicationSubtitle"))
                    }
                    12 -> {
                        row(Icons.Rounded.Info, translateText("aboutTitle"), SettingsSection.ABOUT, translateText("aboutSub"))
                        row(Icons.AutoMirrored.Rounded.HelpOutline, stringResource(R.string.settings_row_faq), SettingsSection.FAQ)
                    }
                    6 -> row(Icons.Rounded.Language, translateText("set_language"), SettingsSection.LANGUAGE)
                    else -> row(Icons.Outlined.BugReport, stringResource(R.string.settings_row_logs), SettingsSection.LOGS)
                }
            }
        }
    }

    @Composable
    private fun row(icon: ImageVector, title: String, section: SettingsSection, subtitle: String? = null) =
        SettingsRow(icon = icon, title = title, subtitle = subtitle, onClick = { onSettingsEvent(section) })
}
