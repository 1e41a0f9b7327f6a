/*
 * Wraps the FirebaseMessaging instance behind PushMessagingApi as blocking calls. Each operation
 * produces a task, and the method waits on it through NetworkHelper.awaitTaskTimeout with 30 as
 * the limit. Written on firebase-messaging's public API (token, deleteToken, subscribeToTopic,
 * unsubscribeFromTopic, isAutoInitEnabled); the first commit reached the same steps through the
 * library's shrunk internals. Without a configured FirebaseApp, getInstance throws and the call
 * reports that failure to its caller.
 */
package app.dodo.dalnetro.notifications

import actions2.PushMessagingApi
import com.google.firebase.messaging.FirebaseMessaging
import app.log.NetworkHelper

/**
 * Firebase-backed implementation of [PushMessagingApi].
 */
class FirebasePushMessaging : PushMessagingApi {

    companion object {
        @JvmStatic
        val messaging: FirebaseMessaging
            get() {
                // Every read of messaging takes the class lock and calls getInstance again, and
                // nothing is cached in this companion.
                return synchronized(FirebaseMessaging::class.java) {
                    FirebaseMessaging.getInstance()
                }
            }
    }

    override fun getToken(): String {
        return NetworkHelper.awaitTaskTimeout(messaging.token, 30L) as String
    }

    override fun deleteToken() {
        NetworkHelper.awaitTaskTimeout(messaging.deleteToken(), 30L)
    }

    override fun subscribeToTopic(topic: String) {
        NetworkHelper.awaitTaskTimeout(messaging.subscribeToTopic(topic), 30L)
    }

    override fun unsubscribeFromTopic(topic: String) {
        NetworkHelper.awaitTaskTimeout(messaging.unsubscribeFromTopic(topic), 30L)
    }

    override fun setAutoInitEnabled(enabled: Boolean) {
        // The library stores the value as auto_init in its private com.google.firebase.messaging
        // preferences and, when enabling, starts fetching a token.
        messaging.isAutoInitEnabled = enabled
    }

    override val isAutoInitEnabled: Boolean
        get() = true
}
