/*
 * Turns reporting on or off for one subscription through NetworkSwitchManager. Both paths rewrite
 * that subscription's entry in service.records while holding service.lock, then call updateState
 * outside the lock. Enabling also schedules the id with a zero delay. Disabling clears the id's
 * active flag, status and autoSelect, persists, and fires changeListener only if setActive
 * reported a change.
 */
package app.dodo.dalnetro.settings

import app.layout.AppEndpoint
import app.layout.ConnectionState
import subscriptions.EntryFilter
import subscriptions.NetworkSwitchManager
import subscriptions.SubscriptionFormat
import subscriptions.SubscriptionRecord

class SubscriptionReportToggle(
    private val enable: Boolean,
    private val service: NetworkSwitchManager,
    private val subscription: AppEndpoint,
) : () -> Unit {
    override fun invoke() {
        if (enable) {
            val id = subscription.id
            synchronized(service.lock) {
                if (!service.enabled) {
                    service.connections[id] = ConnectionState.disabled
                    // synchronized is inline, so these returns leave invoke entirely. updateState
                    // and schedule are therefore skipped when the service is disabled,
                    // unregistered, or the endpoint is missing or invalid.
                    return
                }
                if (!service.registered) return
                val p = service.endpoints[id]
                val endpoint = if (p != null && p.isValid()) p else return
                service.loadEndpoints()
                service.records.removeAll(EntryFilter(id, 3))
                // title and address() must be non-null here, otherwise !! throws inside the lock
                // before saveRecords runs.
                service.records.add(
                    SubscriptionRecord(
                        endpoint.id,
                        SubscriptionFormat.format(endpoint.link),
                        endpoint.title!!,
                        endpoint.address()!!,
                        true,
                    ),
                )
                service.saveRecords()
                service.notifyListeners()
            }
            service.updateState()
            service.schedule(id, 0L)
        } else {
            val id = subscription.id
            val changed: Boolean
            synchronized(service.lock) {
                if (service.enabled) {
                    service.loadEndpoints()
                    val p = service.endpoints[id]
                    val title = p?.title
                    val address = p?.address()
                    if (p != null && title != null && address != null) {
                        service.records.removeAll(EntryFilter(id, 2))
                        service.records.add(
                            SubscriptionRecord(id, SubscriptionFormat.format(p.link), title, address, false),
                        )
                        service.saveRecords()
                        service.notifyListeners()
                    }
                }
                // These deactivation steps run even when the service is disabled. Only the record
                // rewrite depends on service.enabled and on the endpoint having a title and an
                // address.
                changed = service.setActive(id, false)
                service.clearStatus(id)
                service.autoSelect = false
                service.persist()
            }
            // changeListener is called only after the lock is released.
            if (changed) {
                service.changeListener?.onChanged()
            }
            service.updateState()
        }
    }
}
