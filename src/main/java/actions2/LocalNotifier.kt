/*
 * Posts and reads back the app's push notifications for RemoteNotificationManager, written from
 * its calls (show, showCommand, areNotificationsEnabled, activeNotifications, clearScheduled, the
 * tap and permission hooks). A notification is posted on channel dodo_remote_push under the tag
 * "dodo-inbox:" plus the message id; tapping it opens MainActivity with the id as
 * google.message_id (and a provider command's data), which RemoteNotificationManager.handleIntent
 * marks read. activeNotifications gives the posted ones in the form NotificationInbox imports.
 */
package actions2

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.R

class LocalNotifier(context: Context) {
    val context: Context = context.applicationContext ?: context

    /** Told the id of a tapped message; until it is set, the id waits in pendingToken. */
    @Volatile
    var tokenListener: ((String) -> Unit)? = null

    @Volatile
    var pendingToken: String? = null

    /** Told when the notification permission may have changed. */
    @Volatile
    var permissionListener: Runnable? = null

    companion object {
        const val TAG_PREFIX = "dodo-inbox:"

        /** Removes every push notification still shown (after an opt-out). */
        @JvmStatic
        fun clearScheduled(notifier: LocalNotifier) {
            val manager = notifier.notificationManager
            for (shown in manager.activeNotifications) {
                if (shown.tag?.startsWith(TAG_PREFIX) == true) manager.cancel(shown.tag, shown.id)
            }
        }
    }

    private val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun areNotificationsEnabled(): Boolean = ExpiryNotificationScheduler.getInstance(context).isNotificationPermitted()

    fun show(messageId: String, title: String, body: String) {
        showCommand(messageId, title, body, emptyMap())
    }

    /** Posts one message; the data map rides along in the launch intent. */
    fun showCommand(messageId: String, title: String, body: String, data: Map<String, String>) {
        if (!areNotificationsEnabled()) return
        ExpiryNotificationScheduler.getInstance(context).ensureChannel()
        val id = messageId.hashCode()
        val open = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        for ((key, value) in data) open.putExtra(key, value)
        open.putExtra("google.message_id", messageId)
        val notification = NotificationCompat.Builder(context, ExpiryNotificationScheduler.CHANNEL_PUSH)
            .setSmallIcon(R.drawable.ic_stat_notify_253)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(
                PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
            .build()
        notificationManager.notify(TAG_PREFIX + messageId, id, notification)
    }

    /** The push notifications shown now, as maps of id, title, body, postTime and remote. */
    fun activeNotifications(): List<Map<String, Any?>> =
        notificationManager.activeNotifications
            .filter { it.tag?.startsWith(TAG_PREFIX) == true }
            .map { shown ->
                linkedMapOf(
                    "id" to shown.tag.removePrefix(TAG_PREFIX),
                    "title" to shown.notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString(),
                    "body" to shown.notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString(),
                    "postTime" to shown.postTime,
                    "remote" to true,
                )
            }
}
