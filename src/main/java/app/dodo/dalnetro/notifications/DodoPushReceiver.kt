/*
 * Reads the message id, notification title and body, string data and sent time out of the raw
 * extras, and builds a PhoneNetworkMonitor from them. It then checks the process importance and
 * only after that calls goAsync. The only early exit, on missing extras, happens before goAsync,
 * so the PendingResult is always created right before it is handed to the queued task.
 */
package app.dodo.dalnetro.notifications

import actions2.RemoteNotificationManager
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.collection.ArrayMap
import app.network.PhoneNetworkMonitor
import com.google.firebase.messaging.NotificationParams
import com.google.firebase.messaging.RemoteMessage
import java.util.HashMap

/**
 * Builds a push message from the raw FCM broadcast extras and hands it, together with
 * the app's foreground state, to ConnectTask kind 0's work on the notification executor.
 */
class DodoPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return

        // The id comes from google.message_id, else from message_id, and is null when neither is
        // present.
        val id = extras.getString("google.message_id") ?: extras.getString("message_id")
        // Title and body are read only when the extras carry a notification (gcm.n.e is "1");
        // otherwise they stay null and hasNotificationPayload ends up false.
        var fcmNotification = if (NotificationParams.isNotification(extras)) RemoteMessage(extras).notification else null
        val title = fcmNotification?.title as String?
        if (fcmNotification == null && NotificationParams.isNotification(extras)) {
            fcmNotification = RemoteMessage(extras).notification
        }
        val body = fcmNotification?.body as String?
        val hasNotificationPayload =
            (if (fcmNotification == null && NotificationParams.isNotification(extras)) RemoteMessage(extras).notification else fcmNotification) != null

        // Collect all string values as data, strip internal google keys.
        val data = ArrayMap<String, String>(0)
        for (key in extras.keySet()) {
            val value = extras.get(key)
            // Only String values are copied, so numbers or nested bundles in the extras never
            // reach data.
            if (value == null || value !is String) continue
            // For example, gcm.n.title, from and collapse_key are skipped, while a custom key such
            // as orderId is kept.
            if (key.startsWith("google.") || key.startsWith("gcm.") || key == "from" || key == "message_type" || key == "collapse_key") continue
            data[key] = value
        }

        val sentTime: Long = when (val raw = extras.get("google.sent_time")) {
            is Long   -> raw
            is String -> try {
                raw.toLong()
            } catch (e: NumberFormatException) {
                Log.w("FirebaseMessaging", "Invalid sent time: $raw")
                0L
            }
            else      -> 0L
        }
        // A missing, unparsable or non-positive sent time becomes null rather than zero, while a
        // Long of 1000 stays 1000.
        val sentTimeMs: Long? = if (sentTime <= 0L) null else sentTime

        val message = PhoneNetworkMonitor(
            id,
            title,
            body,
            hasNotificationPayload,
            HashMap(data),
            sentTimeMs,
        )

        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        val isForeground = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

        val pending = goAsync()

        // ConnectTask kind 0's work (ConnectTask stays out of the build, see README)
        RemoteNotificationManager.executor.execute {
            // Every throwable is logged, and the finally block releases the broadcast's
            // pending result on every path.
            try {
                val manager = RemoteNotificationManager.getInstance(context)
                // Switch to Firebase when the current messaging backend is not active
                if (!manager.pushClient.isAutoInitEnabled) {
                    manager.pushClient = FirebasePushMessaging()
                }
                manager.handleMessage(message, isForeground)
            } catch (t: Throwable) {
                Log.e("DodoPushReceiver", "Failed to handle push message", t)
            } finally {
                pending.finish()
            }
        }
    }
}
