/*
 * Reads the message id, notification title and body, string data and sent time out of the raw
 * extras, and builds a PhoneNetworkMonitor from them. It then checks the process importance and
 * only after that calls goAsync. The only early exit, on missing extras, happens before goAsync,
 * so the PendingResult is always created right before it is handed to the queued task.
 */
package app.dodo.dalnetro.notifications

import actions2.ConnectTask
import actions2.RemoteNotificationManager
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.collection.ArrayMap
import androidx.compose.ui.input.pointer.x_2
import app.network.PhoneNetworkMonitor
import fcm.PushPayloadHolder
import java.util.HashMap

/**
 * Builds a push message from the raw FCM broadcast extras and hands it, together with
 * the app's foreground state, to [ConnectTask] on the notification executor.
 */
class DodoPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return

        // The id comes from google.message_id, else from message_id, and is null when neither is
        // present.
        val id = extras.getString("google.message_id") ?: extras.getString("message_id")
        // Title and body are read only when x_2.I(extras) is true; otherwise they stay null and
        // hasNotificationPayload ends up false.
        var fcmNotification = if (x_2.I(extras)) PushPayloadHolder(x_2(extras)) else null
        val title = fcmNotification?.title as String?
        if (fcmNotification == null && x_2.I(extras)) {
            fcmNotification = PushPayloadHolder(x_2(extras))
        }
        val body = fcmNotification?.body as String?
        val hasNotificationPayload =
            (if (fcmNotification == null && x_2.I(extras)) PushPayloadHolder(x_2(extras)) else fcmNotification) != null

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
            id = id,
            title = title,
            body = body,
            hasNotificationPayload = hasNotificationPayload,
            data = HashMap(data),
            sentTimeMs = sentTimeMs,
        )

        val configuredParser = RemoteNotificationManager.parser

        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        val isForeground = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

        val pending = goAsync()

        RemoteNotificationManager.executor.execute(ConnectTask(context, message, isForeground, pending, 0))
    }
}
