/*
 * Turns the v2ray start result into a boolean completion. On success it marks v2ray as enabled
 * before calling completion(true); on error it stores the message in VpnToggle.permissionError and
 * calls completion(false).
 */
package app.vpn

import android.content.Context
import android.util.Log
import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController

internal class StartCallback(
    private val context: Context,
    private val completion: (Boolean) -> Unit,
) : V2rayController.OperationCallback {
    override fun onSuccess() {
        VpnToggle.markVpnEnabled(context, "v2ray")
        completion(true)
    }

    override fun onError(code: String, message: String) {
        Log.w("DoDoVpnToggle", "StartV2ray failed ($code): $message")
        VpnToggle.permissionError = message
        completion(false)
    }
}
