/*
 * Builds the content of a server options menu column. A ping button is always shown and is enabled
 * by showPing, and a connection-check button is added only while the phase is CONNECTED. Both
 * labels are translated using the server subtitle as the locale key. Each click handler is stored
 * in the composer's remembered slot inside its own replace group and is rebuilt only when its
 * inputs change, so recomposition reuses the same handler instance.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.ui.LocalizedStrings2
import icons.ConnectionVectorIcons
import icons.VectorIcons

@Composable
internal fun ColumnScope.ServerPingMenuContent(pendingState: MutableState<Boolean>, onCheckDisplay: ServerItem, onServerSelect: SubscriptionItem, onPing: HomeCallbacks, server: HomeScreenState, showPing: Boolean) {
        val localeKey = server.subtitle.orEmpty()
            val pingIcon = VectorIcons.pingIcon()
            val pingText = LocalizedStrings2.translate(localeKey, "checkServerPing")
            // The handler is remembered and rebuilt only when the callbacks, the subscription or
            // the server change; it closes the menu and pings this one server.
            val onPingClick = remember(onPing, onServerSelect, onCheckDisplay) {
                { pendingState.value = false; onPing.onServerPing(onServerSelect, onCheckDisplay) }
            }
            DropdownMenuItem(text = { Text(pingText) }, onClick = onPingClick, enabled = showPing, leadingIcon = { Icon(pingIcon, null) })
            if (server.phase == ConnectionState.CONNECTED) {
                val checkIcon = ConnectionVectorIcons.connectionIcon()
                val checkText = LocalizedStrings2.translate(localeKey, "currentConnectionCheck")
                // The check button is enabled only while server.enabled is false.
                val checkEnabled = !server.locked
                val onCheckClick = remember(onPing) {
                    { pendingState.value = false; onPing.onCheckCurrentConnection() }
                }
                DropdownMenuItem(text = { Text(checkText) }, onClick = onCheckClick, enabled = checkEnabled, leadingIcon = { Icon(checkIcon, null) })
            }
}
