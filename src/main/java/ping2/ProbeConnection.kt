/*
 * Ties the service binding to PingProbeManager: any loss of the binding disconnects it, and a new
 * binding sends every pending request.
 */
package ping2

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger

class ProbeConnection(val owner: PingProbeManager) : ServiceConnection {

    override fun onBindingDied(name: ComponentName) {
        this.owner.disconnect()
    }

    override fun onNullBinding(name: ComponentName) {
        this.owner.disconnect()
    }

    override fun onServiceConnected(
        name: ComponentName,
        binder: IBinder
    ) {
        val owner = this.owner
        owner.serviceMessenger = Messenger(binder)
        // Copied first because sendRequest can call failRequest, which removes entries from the
        // map during the loop.
        val requests = owner.pendingRequests.values.toList()
        for (request in requests) {
            owner.sendRequest(request)
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        this.owner.disconnect()
    }
}
