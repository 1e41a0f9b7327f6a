/*
 * Forwards connectivity events (network available, link properties changed, network lost) to the
 * activity on the UI thread, because ConnectivityManager delivers these callbacks off the main
 * thread. All three events make the same call.
 */
package app.dodo.dalnetro

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network

internal class NetworkChangeCallback(private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        activity.runOnUiThread { activity.onNetworkChanged(this) }
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        activity.runOnUiThread { activity.onNetworkChanged(this) }
    }

    override fun onLost(network: Network) {
        activity.runOnUiThread { activity.onNetworkChanged(this) }
    }
}
