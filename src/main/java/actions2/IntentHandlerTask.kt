/*
 * Routes an intent received by the main activity to the notification handlers. For any kind other
 * than 0, it also prepares notification channels and background sync. The expiry scheduler always
 * sees the intent first, and the remote notification manager sees it only when the scheduler
 * declines it. The extended path then reschedules expiry work. It uses the process-wide
 * NetworkHelper.initialized flag to choose between restarting push sync and a one-time listener
 * setup.
 */
package actions2

import actions.ActionRunner3
import actions.ActionTask
import app.dodo.dalnetro.MainActivity
import app.layout.BlockManager
import app.log.NetworkHelper
import app.provider.MultiProvider
import android.content.Intent
import kotlin.jvm.internal.Ref

class IntentHandlerTask(
    val activity : MainActivity,
    val intent : Intent,
    val kind : Int,
) : () -> Any {
    override fun invoke() : Any {
        when (kind) {
            0 -> {
                val f = this.activity
                val g = this.intent
                val h = ExpiryNotificationScheduler.Companion
                // Only an intent the scheduler did not handle falls through to the push-sync
                // manager, so one intent never reaches both handlers.
                if (!h.getScheduler(f).handleIntent(g)) {
                    RemoteNotificationManager.pushSync.getManager(f).handleIntent(g)
                }
                return Unit
            }
            else -> {
                val f = this.activity
                val g = this.intent
                val h = ExpiryNotificationScheduler.Companion
                val e = h.getScheduler(f)
                // Both channels are ensured before either handler runs; kind 0 dispatches without
                // doing this.
                e.ensureChannel()
                val s = RemoteNotificationManager.pushSync
                val a = s.getManager(f)
                a.ensureChannel()
                if (!e.handleIntent(g)) {
                    a.handleIntent(g)
                }
                ExpiryNotificationScheduler.reschedule(e)
                if (NetworkHelper.initialized) {
                    val b = PushSyncManager.SECOND_INSTANCE
                    val applicationContext = f.applicationContext
                    b.restart(applicationContext)
                } else if (!NetworkHelper.initialized) {
                    // First run in this process: wire up the listeners once.
                    NetworkHelper.initialized = true
                    val applicationContext = f.applicationContext
                    val lock = BlockManager.lock
                    val j = lock.getInstance(applicationContext)
                    j.remoteSync.changeListener = MultiProvider(applicationContext, 2)
                    val w = Ref.ObjectRef<Any?>()
                    val a1 = s.getManager(applicationContext)
                    // The listener shares the ObjectRef w, whose element starts out null.
                    val b = ActionTask(a1, w, applicationContext)
                    a1.listeners.add(b)
                    val a3 = MultiProvider(applicationContext, 3)
                    RemoteNotificationManager.executor.execute(ActionRunner3(a3, 3))
                }
                return Unit
            }
        }
    }

}
