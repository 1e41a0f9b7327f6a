/*
 * Background work of a broadcast that called goAsync, written from its caller
 * (NotificationAlarmReceiver). Kind 0, after boot or an app update: the expiry reminders are set
 * again, since alarms do not survive a reboot or a reinstall. The pending result is finished on
 * every path.
 */
package actions2

import android.content.BroadcastReceiver
import android.content.Context

class PendingFinisher(
    val context: Context,
    val pendingResult: BroadcastReceiver.PendingResult,
    val kind: Int,
) : Runnable {
    override fun run() {
        try {
            val scheduler = ExpiryNotificationScheduler.getInstance(context)
            scheduler.ensureChannel()
            ExpiryNotificationScheduler.reschedule(scheduler)
        } catch (ignored: Throwable) {
        } finally {
            pendingResult.finish()
        }
    }
}
