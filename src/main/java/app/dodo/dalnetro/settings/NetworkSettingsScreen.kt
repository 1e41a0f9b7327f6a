/*
 * The network page (HomeRoute.NETWORK): NetworkSettingsContent under the top bar, with the status
 * line and the custom-MTU entry it opens. Each change goes to onChange, which stores it
 * (MainActivity.saveNetwork); a custom MTU outside 1280-1500 is refused in the dialog.
 */
package app.dodo.dalnetro.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsScaffold
import app.network.TunnelSettings

@Composable
fun NetworkSettingsScreen(settings: TunnelSettings, onChange: (TunnelSettings) -> Unit, onBack: () -> Unit) {
    val statusState = remember { mutableStateOf<String?>(null) }
    val customMtuState = remember { mutableStateOf(false) }
    val saved = SettingsComposables.localizedText("Сохранено. Действует для новых подключений.", "Saved. Applies to new connections.")
    SettingsScaffold(SettingsComposables.localizedText("Сеть", "Network"), onBack) {
        NetworkSettingsContent(settings, onChange, saved, statusState, customMtuState, 1)(this)
    }
    if (customMtuState.value) {
        var text by remember { mutableStateOf(settings.mtu?.toString() ?: "") }
        var error by remember { mutableStateOf<String?>(null) }
        val invalid = SettingsComposables.localizedText("Введите число от 1280 до 1500.", "Enter a number from 1280 to 1500.")
        GeoUtils.AppDialog(
            onDismiss = { customMtuState.value = false },
            title = SettingsComposables.localizedText("Свой MTU", "Custom MTU"),
            buttons = {
                TextButton(onClick = {
                    val mtu = text.trim().toIntOrNull()
                    if (mtu == null || !TunnelSettings.isValidMtu(mtu)) {
                        error = invalid
                    } else {
                        onChange(settings.copy(mtu = mtu))
                        statusState.value = saved
                        customMtuState.value = false
                    }
                }) { Text(SettingsComposables.translateText("save")) }
            },
            dismissButton = { TextButton(onClick = { customMtuState.value = false }) { Text(SettingsComposables.translateText("cancel")) } },
        ) {
            SettingsComposables.textInputField(text, { text = it; error = null }, label = "MTU", error = error, keyboardType = KeyboardType.Number)
        }
    }
}
