/*
 * Rows of the settings list with a state (SettingsListContent2): kind 2 is the connect-on-launch
 * switch, which reports the new value to onToggle; kind 1 the diagnostic logs row, which shows
 * whether logging is on and opens the logs section (SettingsSection.LOGS) through onToggle, the
 * list's shared settings event.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.rounded.OfflineBolt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.settings.SettingsSection
import app.dodo.dalnetro.ui.ClickableRow
import app.dodo.dalnetro.ui.LocalizedStrings
import app.dodo.dalnetro.ui.SwitchRows

class HomeSheetContent2(val kind: Int, val onToggle: (Boolean) -> Unit, val checked: Boolean) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val language = SettingsComposables.currentLanguage()
        Box(Modifier.padding(horizontal = 16.dp)) {
            if (kind == 2) {
                SwitchRows.SwitchRow(Icons.Rounded.OfflineBolt, LocalizedStrings.translate(language, "autoConnectSettingTitle"),
                    LocalizedStrings.translate(language, "autoConnectSettingSub"), checked, true, onToggle)
            } else {
                @Suppress("UNCHECKED_CAST")
                val onEvent = onToggle as (Any?) -> Unit
                ClickableRow(Icons.Outlined.BugReport, stringResource(R.string.settings_row_logs),
                    stringResource(if (checked) R.string.settings_on else R.string.settings_off)) { onEvent(SettingsSection.LOGS) }
            }
        }
    }
}
