/*
 * Watches one directory and, only for events naming the plan file, posts a PlanWatchStopTask
 * reload onto the scheduler's handler.
 */
package app.vpn

import android.os.FileObserver
import app.tasks.NetworkPlanScheduler

internal class PlanFileObserver(
    val watcher: NetworkPlanScheduler,
    path: String
) : FileObserver(path, 648) {
    override fun onEvent(event: Int, path: String?) {
        if (path != "dodo-network-plan.json") return
        watcher.handler.post(PlanWatchStopTask(watcher, 1))
    }
}
