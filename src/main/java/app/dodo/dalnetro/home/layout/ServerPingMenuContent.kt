/*
 * Builds the content of a server options menu column. A ping button is always shown and is enabled
 * by showPing, and a connection-check button is added only while the phase is CONNECTED. Both
 * labels are translated using the server subtitle as the locale key. Each click handler is stored
 * in the composer's remembered slot inside its own replace group and is rebuilt only when its
 * inputs change, so recomposition reuses the same handler instance.
 */
package app.dodo.dalnetro.home.layout

import actions.ActionRunner4
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeCards
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.ui.LocalizedStrings2
import icons.ConnectionVectorIcons
import icons.VectorIcons
import ping2.ProbeTask

class ServerPingMenuContent(private val pendingState: MutableState<Boolean>, private val onCheckDisplay: ServerItem, private val onServerSelect: SubscriptionItem, private val onPing: HomeCallbacks, private val server: HomeScreenState, private val showPing: Boolean) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(col: ColumnScope, comp: Composer, changed: Int) {
        // The whole body is skipped only when the changed bits masked with 0x11 equal 16 and the
        // composer reports that it is skipping.
        val localeKey = server.subtitle; if ((changed and 0x11) == 16 && comp.skipping) { comp.skipToGroupEnd(); } else {
            val pingIcon = VectorIcons.pingIcon()
            val pingText = LocalizedStrings2.translate(localeKey, "checkServerPing")
            comp.startReplaceGroup(-128202593)
            // A non-short-circuit or makes every changed check run. Each check records its
            // argument in a slot, so skipping one would shift the slots read after it.
            val pingChanged = comp.changed(onPing) or comp.changedInstance(onServerSelect) or comp.changed(onCheckDisplay)
            var pingClick = comp.rememberedValue()
            if (pingChanged || pingClick === Composer.Empty) {
                pingClick = ProbeTask(onPing, onServerSelect, onCheckDisplay, pendingState, 2)
                comp.updateRememberedValue(pingClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onPingClick = pingClick as () -> Unit
            comp.endReplaceGroup()
            HomeCards.OptionButton(icon = pingIcon, text = pingText, enabled = showPing, onClick = onPingClick, composer = comp, key = 0)
            if (server.phase == ConnectionState.CONNECTED) {
                val checkIcon = ConnectionVectorIcons.connectionIcon()
                val checkText = LocalizedStrings2.translate(localeKey, "currentConnectionCheck")
                // The check button is enabled only while server.enabled is false.
                val checkEnabled = !server.enabled
                comp.startReplaceGroup(-128192365)
                val checkChanged = comp.changed(onPing)
                var checkClick = comp.rememberedValue()
                if (checkChanged || checkClick === Composer.Empty) {
                    checkClick = ActionRunner4(21, onPing, pendingState)
                    comp.updateRememberedValue(checkClick)
                }
                @Suppress("UNCHECKED_CAST")
                val onCheckClick = checkClick as () -> Unit
                comp.endReplaceGroup()
                HomeCards.OptionButton(icon = checkIcon, text = checkText, enabled = checkEnabled, onClick = onCheckClick, composer = comp, key = 0)
            }
        }
    }
}
