/*
 * Turns system connectivity callbacks into a NetworkType, or null, and passes it to the listener's
 * runOnHandler. In wifiOnly mode, available and changed networks are classified by their own
 * capabilities. Otherwise, and always on loss, the type is recomputed from all networks.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * A [ConnectivityManager] network callback that reports the detected network
 * type to a [PhoneNetworkMonitor]. With [wifiOnly] the type is taken from the
 * reported network's own capabilities, otherwise it is detected anew from all
 * networks via [NetworkMonitor].
 */
@Suppress("DEPRECATION")
class NetworkStateCallback(
    private val listener: PhoneNetworkMonitor,
    private val wifiOnly: Boolean,
    private val connectivityManager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        val type = if (wifiOnly) {
            // A failed capabilities lookup gives null, which getTransportType also maps to a null
            // type.
            val capabilities = runCatching { connectivityManager.getNetworkCapabilities(network) }.getOrNull()
            NetworkMonitor.getTransportType(capabilities)
        } else {
            NetworkMonitor.detectNetworkType(listener.context)
        }
        listener.runOnHandler(type)
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        val type = if (wifiOnly) {
            NetworkMonitor.getTransportType(caps)
        } else {
            NetworkMonitor.detectNetworkType(listener.context)
        }
        listener.runOnHandler(type)
    }

    override fun onLost(network: Network) {
        // The lost network is not examined. The type of whatever networks remain is reported, or
        // null when none qualify.
        listener.runOnHandler(NetworkMonitor.detectNetworkType(listener.context))
    }
}
