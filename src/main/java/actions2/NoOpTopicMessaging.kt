/*
 * Implements PushMessagingApi with calls that do nothing, a null token, and auto-init always
 * reported as disabled.
 */
package actions2

object NoOpTopicMessaging : PushMessagingApi {
    override val isAutoInitEnabled: Boolean
        get() = false

    override fun deleteToken() {
    }

    override fun subscribeToTopic(topic: String) {
    }

    override fun setAutoInitEnabled(enabled: Boolean) {
    }

    override fun getToken(): String? = null

    override fun unsubscribeFromTopic(topic: String) {
    }
}
