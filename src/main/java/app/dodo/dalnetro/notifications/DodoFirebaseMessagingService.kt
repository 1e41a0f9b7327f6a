/*
 * Firebase messaging service whose onNewToken only queues a TaskRunnable, built around this
 * service, on the RemoteNotificationManager executor.
 */
package app.dodo.dalnetro.notifications

import actions2.RemoteNotificationManager
import com.google.firebase.messaging.FirebaseMessagingService
import fcm.PushMessage
import app.tasks.TaskRunnable

class DodoFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        RemoteNotificationManager.executor.execute(
            TaskRunnable(7, this),
        )
    }

    override fun onMessageReceived(remote: PushMessage) {
    }
}
