/*
 * The TV home (MainActivity.tvHome, called by the root HomeContent2 when isTv() is true; written
 * from that call): the home body handed in, next to the TV's pairing card
 * (HomeComponents.ImageInfoSection over pairingState); on SETTINGS the settings tab takes the body's
 * place. There is no top bar or tab bar on TV. The pairing server is opened while this home is
 * shown and closed when it is left (setTvPairing), and the home keeps the TV overscan margins
 * (TvInsets).
 */
package app.dodo.dalnetro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.home.HomeComponents
import app.dodo.dalnetro.ui.TvInsets

@Composable
internal fun MainActivity.tvHome(profile: app.dodo.dalnetro.home.HomeState2, serverTag: String, body: @Composable () -> Unit) {
    DisposableEffect(this) {
        setTvPairing(true)
        onDispose { setTvPairing(false) }
    }
    Row(Modifier.fillMaxSize().padding(horizontal = TvInsets.horizontal, vertical = TvInsets.vertical)) {
        // The settings tab (HomeRoute.SETTINGS shares this branch) shows in the body's place.
        Box(Modifier.weight(1f)) { if (currentScreen() == HomeRoute.SETTINGS) app.dodo.dalnetro.settings.SettingsTab(this@tvHome) else body() }
        Spacer(Modifier.width(24.dp))
        Box(Modifier.width(320.dp)) { HomeComponents.ImageInfoSection(pairingState.value) }
    }
}
