/*
 * Classifies networks into NetworkType and holds shared state that other code reads and writes:
 * the current listener, the last network type and the registered callbacks. detectNetworkType
 * filters all networks through getValidatedNetworks, classifies each with getTransportType and
 * ranks them. hasNoNetworks uses the same filter only to test for emptiness. Both swallow any
 * failure, returning null and false respectively.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Detects the device's current network type (Wi-Fi/Ethernet or mobile) and
 * holds the shared connectivity state.
 */
@Suppress("DEPRECATION")
object NetworkMonitor {

    /** The shared network monitor, or null when none is set. */
    // (typed loosely; nothing sets or reads it)
    @Volatile
    var currentListener: Any? = null

    /** Transport of the current network, or null when offline. */
    @Volatile
    var currentNetworkType: NetworkType? = null

    /** Thread-safe list of registered network callbacks. */
    val registeredCallbacks = CopyOnWriteArrayList<ConnectivityManager.NetworkCallback>()

    /** Detects the type of the currently usable network (Wi-Fi, mobile, or none). */
    fun detectNetworkType(context: Context): NetworkType? = try {
        // Networks whose type is null are dropped before ranking. VALIDATED adds 2 and Wi-Fi adds
        // 1, so a validated mobile network (2) beats an unvalidated Wi-Fi one (1). On equal scores
        // maxByOrNull keeps the first, and an empty list or a missing ConnectivityManager gives
        // null.
        context.getSystemService(ConnectivityManager::class.java)
            ?.let { connectivityManager -> getValidatedNetworks(connectivityManager) }
            ?.mapNotNull { (_, capabilities) -> getTransportType(capabilities)?.let { it to capabilities } }
            // Validated networks come first; among equals, Wi-Fi wins over mobile.
            ?.maxByOrNull {
                (if (it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 2 else 0) +
                        (if (it.first == NetworkType.WIFI) 1 else 0)
            }
            ?.first
    } catch (t: Throwable) {
        null
    }

    /** True only when the device has none of the usable networks that
     *  [detectNetworkType] considers; false when this cannot be determined. */
    fun hasNoNetworks(context: Context): Boolean = try {
        // A missing ConnectivityManager makes the chain null, and null == true is false. A network
        // with internet on a transport other than Wi-Fi, Ethernet or cellular counts here, so a
        // false result does not mean detectNetworkType will return a type.
        context.getSystemService(ConnectivityManager::class.java)
            ?.let(::getValidatedNetworks)
            ?.isEmpty() == true
    } catch (t: Throwable) {
        false
    }

    fun getTransportType(capabilities: NetworkCapabilities?): NetworkType? = when {
        // Traffic goes in/out via VPN. Technically the traffic is indirectly over Wi-Fi or mobile, but that's not what we need.
        capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> null
        // Ethernet is reported as WIFI. A network with both VPN and Wi-Fi transports never reaches
        // this branch.
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
        else -> null
    }

    /** Retrieves all networks from the ConnectivityManager that have INTERNET
     *  and are not VPNs (neither VPN transport nor lacking NOT_VPN). */
    private fun getValidatedNetworks(connectivityManager: ConnectivityManager): List<Pair<Network, NetworkCapabilities>> = connectivityManager.allNetworks.mapNotNull { network ->
        runCatching { connectivityManager.getNetworkCapabilities(network) }
            .getOrNull()
            ?.let { capabilities ->
                if (
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                ) {
                    // VALIDATED is not required here. It only affects the ranking in
                    // detectNetworkType.
                    network to capabilities
                } else {
                    null
                }
            }
    }
}
