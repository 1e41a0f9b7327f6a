/*
 * One received push message: id, notification title and body, whether it carried a notification
 * payload (the system shows those itself), the string data and the sent time. The push-message
 * role of the R8-merged app.network.PhoneNetworkMonitor (its first constructor), split out with
 * the parameter names its builders (DodoPushReceiver, DodoFirebaseMessagingService) use.
 */
package actions2

data class PushMessage(
    val id: String?,
    val title: String?,
    val body: String?,
    val hasNotificationPayload: Boolean,
    val data: HashMap<String, String>,
    val sentTimeMs: Long?,
)
