/*
 * Firebase messaging service. onNewToken queues, on the RemoteNotificationManager executor, the
 * switch to the Firebase push client and a topic refresh (the work TaskRunnable kind 7 does for
 * this service in the first commit). Received messages are DodoPushReceiver's work, which reads
 * the raw push broadcast; onMessageReceived does nothing.
 */
package app.dodo.dalnetro.notifications

import actions2.RemoteNotificationManager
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
    }
}
