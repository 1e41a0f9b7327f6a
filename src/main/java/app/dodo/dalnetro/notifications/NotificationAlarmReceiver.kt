/*
 * Handles two kinds of broadcast. An expiry-reminder alarm shows a notification on the receiver's
 * thread, built from the intent's extras. Boot, quick-boot and package-replaced broadcasts call
 * goAsync and run a PendingFinisher on a new thread. Any other action is ignored.
 */
package app.dodo.dalnetro.notifications

import actions2.ExpiryNotificationScheduler
import actions2.PendingFinisher
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "app.dodo.dalnetro.notifications.EXPIRY_REMINDER" -> {
                // A missing notificationId falls back to 0, so such reminders share notification
                // id 0. Missing title, body or payload become empty strings, and the tag extra is
                // passed as imageUrl, which may be null.
                val id = intent.getIntExtra("notificationId", 0)
                val scheduler = ExpiryNotificationScheduler.getInstance(context)
                scheduler.ensureChannel()
                scheduler.showNotification(
                    id = id,
                    channelId = "dodo_app_updates",
                    title = intent.getStringExtra("title") ?: "",
                    body = intent.getStringExtra("body") ?: "",
                    imageUrl = intent.getStringExtra("tag"),
                    payloadJson = intent.getStringExtra("payload") ?: "",
                    attachmentFilePath = null,
                )
            }
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Work leaves onReceive on a plain thread, and the PendingResult from goAsync is
                // handed to PendingFinisher so the broadcast stays pending meanwhile.
                val pendingResult = goAsync()
                Thread(PendingFinisher(context, pendingResult, 0)).start()
            }
            else -> return
        }
    }
}
