/*
 * Writes VpnStatusReader's current status into status every 2000 ms while both flags are true;
 * otherwise it sets status to null at once.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import app.vpn.VpnStatusReader

internal suspend fun pollVpnStatus(stateAvailable: Boolean, vpnConnected: Boolean, status: MutableState<Any?>) {
    while (stateAvailable && vpnConnected) {
        status.value = VpnStatusReader.currentStatus()
        delay(2000L)
    }
    status.value = null
}
