/*
 * Firebase messaging service. onNewToken queues, on the RemoteNotificationManager executor, the
 * switch to the Firebase push client and a topic refresh (the work TaskRunnable kind 7 does for
 * this service in the first commit). onMessageReceived turns the RemoteMessage into a PushMessage
 * the way DodoPushReceiver does from the raw extras, and hands it with the app's foreground state
 * to the manager, as ConnectTask kind 0 does.
 */
package app.dodo.dalnetro.notifications

import actions2.PushMessage
import actions2.RemoteNotificationManager
import android.app.ActivityManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DodoFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        RemoteNotificationManager.executor.execute {
            runCatching {
                val manager = RemoteNotificationManager.pushSync.getManager(applicationContext)
                if (!manager.pushClient.isAutoInitEnabled) {
                    manager.pushClient = FirebasePushMessaging()
                }
                manager.ensureInitialized()
                manager.refreshSubscriptions()
            }
        }
    }

    override fun onMessageReceived(remote: RemoteMessage) {
        val notification = remote.notification
        // Only String data reaches the map; a missing or non-positive sent time becomes null.
        val message = PushMessage(
            id = remote.messageId,
            title = notification?.title,
            body = notification?.body,
            hasNotificationPayload = notification != null,
            data = HashMap(remote.data),
            sentTimeMs = remote.sentTime.takeIf { it > 0L },
        )
        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        val isForeground = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        val manager = RemoteNotificationManager.pushSync.getManager(applicationContext)
        // Switch to Firebase when the current messaging backend is not active
        if (!manager.pushClient.isAutoInitEnabled) {
            manager.pushClient = FirebasePushMessaging()
        }
        manager.handleMessage(message, isForeground)
    }
}
