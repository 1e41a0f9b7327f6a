/*
 * Stops plan watching (mode 0) or reloads the plan after a file change (other modes), always
 * acting on the shared NetworkPlanScheduler state.
 */
package app.vpn

import app.network.PhoneNetworkMonitor
import app.tasks.NetworkPlanScheduler

internal class PlanWatchStopTask(
    private val watcher: NetworkPlanScheduler,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                watcher.paused = true
                // Removing the posted task keeps a queued schedule from running after the pause.
                watcher.pendingTask?.let { watcher.handler.removeCallbacks(it as Runnable) }
                watcher.pendingTask = null
                (watcher.retryAction as PlanFileObserver?)?.stopWatching()
                watcher.retryAction = null
            }
            else -> {
                // PlanFileObserver posts this mode; after a mode-0 pause, late file events are
                // ignored.
                if (watcher.paused) return
                watcher.lastModified = null
                val monitor = watcher.planStore as PhoneNetworkMonitor
                val plan = watcher.loadPlan()
                val defaultName = plan?.current
                if (defaultName == monitor.context) {
                    monitor.registered = true
                }
                watcher.schedule()
            }
        }
    }
}
