/*
 * Dispatches a two-argument callback on an integer kind fixed at construction, always acting on
 * the same MainActivity. Kind 0 schedules a task after a delay, kind 1 posts work to the UI
 * thread, and every other kind returns the ping state built for a subscription and server pair.
 * Arguments are cast without checks, so a wrong type throws ClassCastException.
 */
package app.dodo.dalnetro

import actions.ActionRunner3
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import java.util.concurrent.TimeUnit

internal class MainActivityInvoker(
    private val kind: Int,
    private val activity: MainActivity,
) : c3.e_2 {
    override fun f(
        p1: Any?,
        p2: Any?,
    ): Any? =
        when (kind) {
            0 -> {
                val delay = p1 as Long
                val task = p2 as c3.a_2
                try {
                    // The delay is in milliseconds; a failure while scheduling is passed to
                    // a.a_2.p rather than thrown, and the branch still returns Unit.
                    activity.scheduler.schedule(ActionRunner3(task, 14), delay, TimeUnit.MILLISECONDS)
                } catch (e: Throwable) {
                    a.a_2.p(e)
                }
                Unit
            }
            1 -> {
                p1 as String
                p2 as Boolean
                activity.runOnUiThread(androidx.activity.d_2(5, activity))
                Unit
            }
            2 -> {
                val sub = p1 as SubscriptionItem
                val s = p2 as ServerItem
                activity.pingCount
                MainActivity.buildPingState(activity, sub, s)
            }
            3 -> {
                val sub = p1 as SubscriptionItem
                val s = p2 as ServerItem
                activity.pingCount
                MainActivity.buildPingState(activity, sub, s)
            }
            else -> {
                // Kinds 2, 3 and any other value share this path, so negative or out-of-range
                // kinds also build ping state.
                val sub = p1 as SubscriptionItem
                val s = p2 as ServerItem
                activity.pingCount
                MainActivity.buildPingState(activity, sub, s)
            }
        }
}
