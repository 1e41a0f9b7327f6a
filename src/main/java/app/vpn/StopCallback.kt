/*
 * Turns the v2ray stop result into calls: success runs callback directly, while an error is logged
 * and false is passed to onResult through VpnToggle.worker.
 */
package app.vpn

import android.util.Log
import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController

internal class StopCallback(
    private val callback: () -> Unit,
    private val onResult: (Boolean) -> Unit,
) : V2rayController.OperationCallback {
    override fun onSuccess() = callback()
    override fun onError(code: String, message: String) {
        Log.w("DoDoVpnToggle", "StopV2ray failed ($code): $message")
        VpnToggle.worker.execute { onResult(false) }
    }
}
