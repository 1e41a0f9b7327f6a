/*
 * Listens to Android connectivity callbacks and, for every availability, loss and capability
 * change, posts the detected network type to the owner's optional listener on that listener's
 * handler. lastNetwork is shared state that holds the most recently available network. The first
 * onAvailable only records it. A later onAvailable with a different network asks the running core
 * to rebind carriers and then closes the TCP connections listed in its snapshot, doing each step
 * under the core's read lock, and finally logs both counts.
 */
package app.json

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.connection.parseTcpConnectionIds
import app.dodo.dalnetro.core.RustXrayNative
import app.network.NetworkMonitor
import kotlin.jvm.internal.Ref

class NetworkChangeCallback(
    private val owner: NewCoreManager,
    private val lastNetwork: Ref.ObjectRef<Network?>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        owner.networkListener?.let { listener ->
            val networkType = NetworkMonitor.detectNetworkType(owner.context)
            listener.handler.post { listener.onNetworkTypeChanged(networkType) }
        }
        val prev = lastNetwork.element
        lastNetwork.element = network
        // Equality of Network objects decides whether a switch happened. onLost leaves lastNetwork
        // untouched, so coming back to the same network after a loss triggers nothing here.
        if (prev != null && prev != network) {
            // The default network changed: ask carriers to move and close open TCP connections.
            val rebindCore = owner.core
            val rebindLock = rebindCore.lock.readLock()
            rebindLock.lock()
            val rebindResult = try {
                // A zero handle or a stopped core skips the call, and a negative result is also
                // reported as none.
                if (rebindCore.handle != 0L && rebindCore.running) {
                    val result = RustXrayNative.nativeRebindCarriers(rebindCore.handle)
                    if (result >= 0) result else null
                } else {
                    null
                }
            } finally {
                rebindLock.unlock()
            }
            var tcpClosed: Int? = null
            // owner.core is read again, so this step acts on whichever core is current after the
            // first lock was released.
            val closeCore = owner.core
            val closeLock = closeCore.lock.readLock()
            closeLock.lock()
            try {
                if (closeCore.handle != 0L && closeCore.running) {
                    val idsJson = try {
                        RustXrayNative.nativeConnectionSnapshot(closeCore.handle)
                    } catch (e: Throwable) {
                        null
                    }
                    if (idsJson != null) {
                        // A null id list leaves tcpClosed null, so the log shows none rather than
                        // 0.
                        val ids = parseTcpConnectionIds(idsJson)
                        if (ids != null) {
                            var closed = 0
                            for (id in ids) {
                                // A failure for one connection counts as not closed; for example,
                                // three ids with two successful closes log "TCP closed: 2".
                                val didClose = try {
                                    RustXrayNative.nativeCloseConnection(closeCore.handle, id.toLong())
                                } catch (e: Throwable) {
                                    false
                                }
                                if (didClose) {
                                    closed += 1
                                }
                            }
                            tcpClosed = closed
                        }
                    }
                }
            } finally {
                closeLock.unlock()
            }
            android.util.Log.i("DodoNewCore", "network changed; carriers asked to move: ${rebindResult ?: "none"}; TCP closed: ${tcpClosed ?: "none"}")
        }
    }

    /**
     * Only notifies: the type is detected on the callback thread and delivered on the listener's
     * handler.
     */
    override fun onLost(network: Network) {
        owner.networkListener?.let { listener ->
            val networkType = NetworkMonitor.detectNetworkType(owner.context)
            listener.handler.post { listener.onNetworkTypeChanged(networkType) }
        }
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        owner.networkListener?.let { listener ->
            val networkType = NetworkMonitor.detectNetworkType(owner.context)
            listener.handler.post { listener.onNetworkTypeChanged(networkType) }
        }
    }
}
