/*
 * Decides when to act on a network change by reading a switch plan from app storage and posting a
 * delayed task on a Handler. The Context constructor pairs the scheduler with a
 * PhoneNetworkMonitor and a millisecond clock, and loadPlan and reschedule depend on that setup
 * because they cast owner to Context and clock to a function. reschedule always cancels the task
 * it posted before, so at most one of its tasks is pending. The second constructor fills the same
 * fields with camera objects instead.
 */
package app.tasks

import android.content.Context
import android.os.Handler
import app.network.AskPlan
import app.network.IdleState
import app.network.NetworkChangeEvent
import app.network.NetworkSwitchPlan
import app.network.NetworkType
import app.network.PhoneNetworkMonitor
import app.network.SwitchToEntry
import app.state.NetworkSnapshot
import app.util.Utils
import app.vpn.CurrentTimeMillisRef
import app.vpn.PlanWatchStartTask
import app.vpn.PlanWatchStopTask
import java.io.File

class NetworkPlanScheduler {
    /**
     * The BoundTaskRunnable that reschedule posted last, or null.
     */
    @JvmField var pending: Any? = null
    /**
     * While true, reschedule only cancels and posts nothing.
     */
    @JvmField var cancelled: Boolean = false
    /**
     * The last-modified time of the plan file that cachedPlan was read from.
     */
    @JvmField var planStamp: Any? = null
    @JvmField var cachedPlan: Any? = null
    @JvmField var extra: Any? = null
    @JvmField val owner: Any?
    @JvmField var monitor: Any?
    @JvmField val clock: Any?
    @JvmField var runningKey: Any? = null
    lateinit var handler: Handler

    constructor(context: Context, runningKey: String, handler: Handler) {
        val clock = CurrentTimeMillisRef
        this.owner = context
        this.runningKey = runningKey
        this.handler = handler
        this.clock = clock
        this.monitor = PhoneNetworkMonitor(runningKey)
    }

    // The names PlanWatchStartTask, PlanWatchStopTask, PlanFileObserver and NewCoreManager use
    // for the same state
    val context: Context get() = owner as Context
    val planStore: Any? get() = monitor
    @Suppress("UNCHECKED_CAST")
    fun clock(): Long = ((clock as () -> Any?)() as Number).toLong()
    var retryAction: Any?
        get() = extra
        set(value) { extra = value }
    var paused: Boolean
        get() = cancelled
        set(value) { cancelled = value }
    var pendingTask: Any?
        get() = pending
        set(value) { pending = value }
    var lastModified: Any?
        get() = planStamp
        set(value) { planStamp = value }
    fun plan(): NetworkSwitchPlan? = loadPlan()
    fun schedule() = reschedule()
    fun scheduleNext() = reschedule()
    val stopped: Boolean get() = cancelled
    val serverKey: Any? get() = runningKey

    /** Starts watching the plan with the network type the device is on (on [handler]). */
    fun start(type: NetworkType?) = PlanWatchStartTask(this, type, 0).run()

    /** Stops watching (on [handler]). */
    fun stop() = PlanWatchStopTask(this, 0).run()

    /** A network change (on [handler]): notes the type and schedules the check. */
    fun onNetworkTypeChanged(type: NetworkType?) = PlanWatchStartTask(this, type, 1).run()

    fun loadPlan(): NetworkSwitchPlan? {
        // The plan is read again only when the file's last-modified time changes, and a missing
        // file clears the cache. planStamp is set before parsing, so a failed or oversized read is
        // cached as null until the file changes again; the size limit is 262144 bytes, or 256 KiB.
        val file = File((owner as Context).filesDir, "dodo-network-plan.json")
        val modified: Long? = if (file.isFile) file.lastModified() else null
        if (modified == null) {
            cachedPlan = null
            planStamp = null
            return null
        }
        if (modified == planStamp as Long?) {
            return cachedPlan as NetworkSwitchPlan?
        }
        planStamp = modified
        // Oversized or unreadable plan files count as no plan.
        val loaded = runCatching {
            if (file.length() > 262144L) null else Utils.parseNetworkPlan(file.readText())
        }.getOrNull() as NetworkSwitchPlan?
        cachedPlan = loaded
        return loaded
    }

    @Suppress("UNCHECKED_CAST")
    fun reschedule() {
        val clock = this.clock as () -> Any?
        val handler = this.handler
        val task = pending as BoundTaskRunnable?
        if (task != null) {
            handler.removeCallbacks(task)
        }
        pending = null
        if (!cancelled) {
            val monitor = this.monitor as PhoneNetworkMonitor
            val plan = loadPlan()
            val now = (clock() as Number).toLong()
            val snapshot = monitor.snapshot as NetworkSnapshot
            val type = snapshot.type as NetworkType?
            val event: NetworkChangeEvent?
            if (type != null && (type !== monitor.lastHandledType as NetworkType? || monitor.needsRecheck) && plan != null) {
                val decision = plan.resolve(monitor.owner as String, type)
                if (decision is IdleState) {
                    monitor.needsRecheck = false
                    event = null
                } else if ((decision !is AskPlan || monitor.lastAskSince as Long? != snapshot.since as Long?) &&
                    (decision !is SwitchToEntry || monitor.lastSwitchSince as Long? != snapshot.since as Long?)
                ) {
                    // Example: with delayMinutes 2 and since one minute ago, due is one minute
                    // from now. With since ten minutes ago, due is already past and the
                    // three-second floor applies, and a null since starts from now, which the
                    // floor also raises.
                    val delay = plan.delayMinutes * 60000L
                    val since = snapshot.since as Long?
                    val due = if (since != null) Math.max(0L, delay) + since else null
                    // Never fire sooner than three seconds from now.
                    val at = Math.max(due ?: now, now + 3000L)
                    event = NetworkChangeEvent(at, type, delay)
                } else {
                    event = null
                }
            } else {
                event = null
            }
            if (event != null) {
                val runnable = BoundTaskRunnable(10, this, event)
                pending = runnable
                // The delay is measured against a fresh clock reading, so time spent in loadPlan
                // is counted, and a negative delay is clamped to zero.
                val delay = event.at - (clock() as Number).toLong()
                handler.postDelayed(runnable, if (delay < 0L) 0L else delay)
            }
        }
    }
}
