/*
 * Starts or refreshes watching of the network plan for a NetworkPlanScheduler, as a Runnable meant
 * to be posted. Mode 0 does the full start: it records the plan, begins observing the files
 * directory, checks registration and schedules. Any other mode only refreshes the plan and
 * reschedules, and does nothing while the watcher is paused.
 */
package app.vpn

import app.network.NetworkType
import app.network.PhoneNetworkMonitor
import app.state.NetworkSnapshot
import app.tasks.NetworkPlanScheduler

internal class PlanWatchStartTask(
    val watcher: NetworkPlanScheduler,
    private val plan: NetworkType?,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val monitor = watcher.planStore as PhoneNetworkMonitor
                val now = watcher.clock()
                val handler = monitor.snapshot as NetworkSnapshot
                // The check is by reference (!==), so an equal but new plan object still replaces
                // primary and stamps updatedAt.
                if (plan != null && plan !== handler.type) {
                    handler.type = plan
                    handler.since = now
                }
                // This runs after the primary update, so a null token takes the newly set plan.
                if (monitor.lastHandledType == null) {
                    monitor.lastHandledType = handler.type
                }
                val dir = watcher.context.filesDir
                if (dir != null) {
                    val observer = PlanFileObserver(watcher, dir.absolutePath)
                    // If startWatching throws, the error is swallowed and retryAction stays unset,
                    // so PlanWatchStopTask finds no observer to stop.
                    runCatching {
                        observer.startWatching()
                        watcher.retryAction = observer
                    }
                }
                val loaded = watcher.loadPlan()
                val defaultName = loaded?.current
                // A null loaded plan matches only a null monitor.context.
                if (defaultName == monitor.context) {
                    monitor.registered = true
                }
                watcher.schedule()
            }
            else -> {
                // Unlike mode 0, this refresh path honours a pause set by PlanWatchStopTask.
                if (watcher.paused) return
                val monitor = watcher.planStore as PhoneNetworkMonitor
                val now = watcher.clock()
                val handler = monitor.snapshot as NetworkSnapshot
                if (plan != null && plan !== handler.type) {
                    handler.type = plan
                    handler.since = now
                }
                if (monitor.lastHandledType == null) {
                    monitor.lastHandledType = handler.type
                }
                watcher.schedule()
            }
        }
    }
}
