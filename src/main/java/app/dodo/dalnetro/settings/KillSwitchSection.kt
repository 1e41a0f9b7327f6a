/*
 * Draws the kill switch settings page as a fixed sequence of cards: an explanation card, a button
 * that calls back to open the system settings, a state card on TV only, and a closing note. Every
 * text is looked up through KillSwitchStrings with the optional key prefix. The only live input is
 * the shared MutableState, so the page recomposes whenever its owner writes a new VpnStatus.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ThemeColors
import icons.VectorIcons
import app.vpn.VpnStatus

/** Content of the kill switch page. */
private class KillSwitchSection(
    private val isTvPlatform: Boolean,
    private val alwaysOnAvailable: Boolean,
    private val killSwitchState: MutableState<VpnStatus?>,
    private val stringKeyPrefix: String,
    private val onOpenSettings: () -> Unit,
) {
    /**
     * Emits its cards one after another into the caller's column, with 12 dp spacers between cards
     * so the gaps stay even whether or not the optional card is present.
     */
    @Composable
    operator fun invoke(page: ColumnScope) {
        Row(
            modifier = SettingsComposables.cardModifier(Modifier.fillMaxWidth()),
            verticalAlignment = Alignment.Top,
        ) {
            SettingsComposables.roundedContainer {
                Icon(
                    imageVector = VectorIcons.shield(),
                    contentDescription = null,
                    tint = ThemeColors.getBrandBlue(),
                )
            }
            Spacer(modifier = Modifier.width(14.dp))
            // weight(1f) lets the text column take all the width left after the icon and spacer,
            // so long translated text wraps instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                val androidIntro = KillSwitchStrings.translate(stringKeyPrefix, "killSwitchAndroidIntro")
                SettingsComposables.subtitleText(androidIntro)
                Spacer(modifier = Modifier.height(8.dp))
                val androidEffect = KillSwitchStrings.translate(stringKeyPrefix, "killSwitchAndroidEffect")
                SettingsComposables.subtitleText(androidEffect)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        val openLabel = KillSwitchStrings.translate(stringKeyPrefix, "killSwitchOpenSettings")
        SettingsComposables.settingsItem(
            title = openLabel,
            onClick = onOpenSettings,
            modifier = Modifier.fillMaxWidth(),
            iconSize = 48,
            icon = VectorIcons.launch(),
        )
        // Only TV shows the current always-on and lockdown values; other platforms get the
        // explanation, the button and the closing note.
        if (isTvPlatform) {
            Spacer(modifier = Modifier.height(12.dp))
            Column(modifier = SettingsComposables.cardModifier(Modifier.fillMaxWidth(), 0.dp)) {
                val stateTitle = KillSwitchStrings.translate(stringKeyPrefix, "killSwitchStateTitle")
                SettingsComposables.styledText(
                    stateTitle,
                    16,
                    FontWeight.Medium,
                    modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
                )
                // Reading the value here subscribes this composition to the state, so a later
                // write redraws the rows.
                val state = killSwitchState.value
                // Both rows need always-on support and a non-null status; if either is missing,
                // the needs-VPN message is shown instead.
                if (alwaysOnAvailable && state != null) {
                    SettingsComposables.settingsRow(
                        label = KillSwitchStrings.translate(stringKeyPrefix, "killSwitchAlwaysOn"),
                        value = KillSwitchStrings.translate(stringKeyPrefix, if (state.alwaysOn) "killSwitchOn" else "killSwitchOff"),
                    )
                    SettingsComposables.divider()
                    // The same On/Off key pair is reused for each flag, so alwaysOn true with
                    // lockdown false shows On, then Off.
                    SettingsComposables.settingsRow(
                        label = KillSwitchStrings.translate(stringKeyPrefix, "killSwitchLockdown"),
                        value = KillSwitchStrings.translate(stringKeyPrefix, if (state.lockdown) "killSwitchOn" else "killSwitchOff"),
                    )
                } else {
                    val stateNeedsVpn = KillSwitchStrings.translate(stringKeyPrefix, "killSwitchStateNeedsVpn")
                    SettingsComposables.subtitleText(
                        text = stateNeedsVpn,
                        color = ThemeColors.getTextColor(),
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }
        // The closing card is shown on every platform, after the TV state card when that card is
        // present.
        Spacer(modifier = Modifier.height(12.dp))
        Column(modifier = SettingsComposables.cardModifier(Modifier.fillMaxWidth())) {
            val disconnectText = KillSwitchStrings.translate(stringKeyPrefix, "killSwitchAndroidDisconnect")
            SettingsComposables.styledText(disconnectText, 12, FontWeight.Normal, ThemeColors.getTextColor(), 1.5f)
            Spacer(modifier = Modifier.height(8.dp))
            val excludedApps = KillSwitchStrings.translate(stringKeyPrefix, "killSwitchAndroidExcludedApps")
            SettingsComposables.styledText(excludedApps, 12, FontWeight.Normal, ThemeColors.getTextColor(), 1.5f)
        }
    }
}

/**
 * The kill switch page (HomeRoute.VPN, under the advanced page): the section under the top bar,
 * its texts in the language languageCode. On phones the always-on state card is not shown; on TV
 * the always-on and lockdown state is polled (pollVpnStatus) while the VPN is connected.
 */
@Composable
fun KillSwitchScreen(languageCode: String, isTv: Boolean, vpnConnected: Boolean, onOpenSettings: () -> Unit, onBack: () -> Unit) {
    val state = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<VpnStatus?>(null) }
    @Suppress("UNCHECKED_CAST")
    androidx.compose.runtime.LaunchedEffect(isTv, vpnConnected) { pollVpnStatus(isTv, vpnConnected, state as MutableState<Any?>) }
    app.dodo.dalnetro.geo.SettingsScaffold(KillSwitchStrings.translate(languageCode, "killSwitchTitle"), onBack) {
        KillSwitchSection(isTv, vpnConnected, state, languageCode, onOpenSettings)(this)
    }
}
