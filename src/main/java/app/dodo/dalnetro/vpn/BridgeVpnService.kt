/*
 * The start and stop that ToggleVpnReceiver runs for the tile, widget and notification actions,
 * independent of the core: both go through the surface toggle (vpn.control.VpnToggle), which
 * resumes the saved server on its last backend, asks for VPN permission through the app when it
 * is missing, and keeps the tile and widgets in step. Written from its caller.
 */
package app.dodo.dalnetro.vpn

import android.content.Context
import vpn.control.VpnToggle

object BridgeVpnService {
    /**
     * Connects the saved server; [onResult] hears whether it connected (no message: the toggle
     * reports failures through the surfaces). [disableOptionalFeatures] is accepted for the
     * callers; the toggle has no optional features to leave out.
     */
    @JvmStatic
    fun start(context: Context, disableOptionalFeatures: Boolean, onResult: (Boolean, String?) -> Unit) {
        // Mask 64: no generation, so a new transition is begun.
        VpnToggle.requestToggle(context.applicationContext, true, { success -> onResult(success == true, null) }, null, 64)
    }

    @JvmStatic
    fun stop(context: Context) {
        VpnToggle.requestToggle(context.applicationContext, false, null, null, 64)
    }
}
