/*
 * The small settings-page pieces the ping settings form (SettingsScreenKt) calls in this package:
 * a section title, a radio option, a text field with a supporting line, a probe row and the apply
 * button, drawn with the shared settings kit; and the HTTPS check the form runs before saving.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ThemeColors
import java.net.URI

/** A section title between groups of a settings form. */
@Composable
fun settingsSectionTitle(title: String) = SettingsComposables.sectionHeader(title)

/** One choice of a single-choice list. */
@Composable
fun settingsOption(title: String, selected: Boolean, onClick: () -> Unit) =
    SettingsComposables.optionRow(title, selected, false, onClick)

/** A text field; a non-null supporting text is shown under it as an error. */
@Composable
fun settingsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    supporting: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
) = SettingsComposables.textInputField(value, onValueChange, label = label, error = supporting, keyboardType = keyboardType)

/** A platform connectivity probe: its name and the URL it checks. */
@Composable
fun platformConnectivityProbe(name: String, url: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
        Text(name, color = ThemeColors.getBackgroundColor(), fontSize = 15.sp)
        Text(url, color = ThemeColors.getTextColor(), fontSize = 13.sp)
    }
}

/** The form's main button. */
@Composable
fun platformSettingsButton(text: String, onClick: () -> Unit) = SettingsComposables.PrimaryButton(text, onClick)

/** True for an absolute https URL with a host and without credentials or a fragment. */
fun String.isHttpsUrl(): Boolean {
    val uri = runCatching { URI(trim()) }.getOrNull() ?: return false
    return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty() &&
        uri.rawUserInfo == null && uri.rawFragment == null
}
