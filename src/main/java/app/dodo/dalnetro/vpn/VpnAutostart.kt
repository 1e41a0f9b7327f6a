/*
 * What the user last asked of the VPN from the tile, widget or notification (connect or
 * disconnect), kept in the app's preferences, and the notice shown when a start cannot reach a
 * network. Written from ToggleVpnReceiver, its caller.
 */
package app.dodo.dalnetro.vpn

import android.content.Context
import android.widget.Toast

object VpnAutostart {
    @JvmStatic
    fun setUserDesiredEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("flutter.vpn_user_desired_enabled", enabled)
            .apply()
    }
}

/** Shows [message] (a start that found no network) as a long toast. */
fun notifyNetworkUnavailable(context: Context, message: String) {
    runCatching { Toast.makeText(context.applicationContext, message, Toast.LENGTH_LONG).show() }
}
