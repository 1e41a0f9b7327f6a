/*
 * The push client behind RemoteNotificationManager: the token, topic subscriptions and the
 * auto-init switch. Written from its implementations (FirebasePushMessaging, NoOpTopicMessaging)
 * and callers (ConnectTask, RemoteNotificationManager).
 */
package actions2

interface PushMessagingApi {
    /** False for a client that does nothing, so ConnectTask swaps in Firebase. */
    val isAutoInitEnabled: Boolean

    fun getToken(): String?

    fun deleteToken()

    fun subscribeToTopic(topic: String)

    fun unsubscribeFromTopic(topic: String)

    fun setAutoInitEnabled(enabled: Boolean)
}
