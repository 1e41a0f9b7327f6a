/*
 * The network the device is on, as the network-switch scheduler notes it: its type (null when
 * offline) and since when it has been that type. Written from its callers (NetworkPlanScheduler,
 * PlanWatchStartTask, BoundTaskRunnable).
 */
package app.state

import app.network.NetworkType

class NetworkSnapshot {
    @Volatile
    var type: NetworkType? = null

    /** Wall-clock time the type was noted, null before the first. */
    @Volatile
    var since: Long? = null
}
