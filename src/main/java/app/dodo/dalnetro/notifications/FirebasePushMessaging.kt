/*
 * Wraps the FirebaseMessaging instance behind PushMessagingApi as blocking calls. Each operation
 * produces a task, and the method waits on it through NetworkHelper.awaitTaskTimeout with 30 as
 * the limit. Token calls first check instance.d.n() and turn a true result into a failed task
 * instead of starting any work. Topic changes go through the queue of messaging.i. The auto-init
 * setting is persisted to shared preferences under the messaging lock.
 */
package app.dodo.dalnetro.notifications

import actions2.PushMessagingApi
import async.SharedExecutors
import async.SimpleTask
import async.TaskCompletionRunnable
import async.TaskSource
import com.google.firebase.messaging.FirebaseMessaging
import delegates.ContextProvider
import components.EventBus
import fcm.AutoInitListener
import fcm.TokenRefreshRunnable
import fcm.TopicOperation
import threading.ThreadNameFactory
import app.log.NetworkHelper
import java.util.concurrent.Executors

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
                    FirebaseMessaging.getInstance(ContextProvider.getInstance())
                }
            }
    }

    override fun getToken(): String {
        val instance = messaging
        val task: SimpleTask
        // When d.n() is true, the IllegalStateException is wrapped in a failed task and passed to
        // awaitTaskTimeout like any other task.
        if (instance.d.n()) {
            task = NetworkHelper.failedTask(IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."))
        } else {
            val source = TaskSource()
            instance.g.execute(TokenRefreshRunnable(instance, source, 1))
            task = source.task
        }
        return NetworkHelper.awaitTaskTimeout(task, 30L) as String
    }

    override fun deleteToken() {
        val instance = messaging
        val task: SimpleTask
        if (instance.d.n()) {
            task = NetworkHelper.failedTask(IllegalStateException("API disabled. Please use {@link #unregister()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."))
        } else if (instance.e() == null) {
            task = NetworkHelper.completedTask(null)
        } else {
            val source = TaskSource()
            Executors.newSingleThreadExecutor(ThreadNameFactory("Firebase-Messaging-Network-Io"))
                .execute(TokenRefreshRunnable(instance, source, 0))
            task = source.task
        }
        NetworkHelper.awaitTaskTimeout(task, 30L)
    }

    override fun subscribeToTopic(topic: String) {
        val topics = messaging.i
        // subscribeToTopic passes 0 and unsubscribeFromTopic passes 1, and apart from that the two
        // methods are identical.
        val operation = TopicOperation(topic, 0)
        val executor = SharedExecutors.direct
        val result = SimpleTask()
        // The operation is queued first and flush() is called after, and the method then waits on
        // result, the task the queued runnable was built with.
        topics.queue.enqueue(TaskCompletionRunnable(executor, operation, result))
        topics.flush()
        NetworkHelper.awaitTaskTimeout(result, 30L)
    }

    override fun unsubscribeFromTopic(topic: String) {
        val topics = messaging.i
        val operation = TopicOperation(topic, 1)
        val executor = SharedExecutors.direct
        val result = SimpleTask()
        topics.queue.enqueue(TaskCompletionRunnable(executor, operation, result))
        topics.flush()
        NetworkHelper.awaitTaskTimeout(result, 30L)
    }

    override fun setAutoInitEnabled(enabled: Boolean) {
        val autoInit = messaging.f
        synchronized(autoInit) {
            autoInit.e()
            val listener = autoInit.c as AutoInitListener?
            if (listener != null) {
                (autoInit.b as EventBus).unsubscribe(listener)
                autoInit.c = null
            }
            val app = (autoInit.e as FirebaseMessaging).a_3
            app.ensureActive()
            // The value is stored as auto_init in the private com.google.firebase.messaging
            // preferences, and apply writes it asynchronously.
            val editor = app.context.getSharedPreferences("com.google.firebase.messaging", 0).edit()
            editor.putBoolean("auto_init", enabled)
            editor.apply()
            if (enabled) {
                val owner = autoInit.e as FirebaseMessaging
                // Only when enabling and owner.i(owner.e()) is true, owner.h(0L) is called under
                // the owner's lock, and never while l is set.
                if (owner.i(owner.e())) {
                    synchronized(owner) {
                        if (!owner.l) {
                            owner.h(0L)
                        }
                    }
                }
            }
            autoInit.d = enabled
        }
    }

    override fun isAutoInitEnabled(): Boolean = true
}
