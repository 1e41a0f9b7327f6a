/*
 * The connection row of the settings list (SettingsListContent2): a switch that reports the new
 * value to onConnectionToggle. It is shown off and disabled while the connection is not
 * available.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VpnLock
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.ui.SwitchRows

class ConnectionOptionsContent(
    val onConnectionToggle: (Boolean) -> Unit,
    val language: String,
    val connectionEnabled: Boolean,
    val connectionAvailable: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            SwitchRows.SwitchRow(Icons.Rounded.VpnLock, stringResource(R.string.settings_row_connection),
                if (connectionAvailable) "" else stringResource(R.string.settings_row_connection_sub),
                connectionEnabled && connectionAvailable, connectionAvailable, onConnectionToggle)
        }
    }
}
