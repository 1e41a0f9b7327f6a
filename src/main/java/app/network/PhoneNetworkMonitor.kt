/*
 * Watches the phone's network connectivity and carries connection and push events onto the right
 * handler threads. Each constructor fills the untyped fields context, handler, delegate, value and
 * extra with different objects, and each method casts them back to what its constructor stored. A
 * method called on an instance built by a different constructor fails with a ClassCastException.
 * The first constructor turns the object into a push message, whose string map in delegate and
 * registered flag RemoteNotificationManager.handleMessage reads.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import apiclient.ApiConnection
import apiclient.ApiKeyRef
import apiclient.ApiManager
import app.directory.MultiFunction
import app.jobs.CleanupTask
import app.tasks.TaskRunnable
import app.tasks.TaskRunnable2
import callbacks.ConnectionEventListener
import com.google.android.gms.common.api.c_2
import connection.ConnectionStatus
import dodo.support.ServiceHolder

class PhoneNetworkMonitor : ConnectionEventListener {
    /**
     * Holds an ApiManager, a registered NetworkStateCallback or a push data map, depending on the
     * constructor used.
     */
    var delegate: Any? = null
    val context: Any?
    val handler: Any?
    var value: Any? = null
    var extra: Any? = null
    /**
     * When true, RemoteNotificationManager.handleMessage neither runs the message as a command nor
     * shows it as a background local notification.
     */
    var registered: Boolean = false

    constructor(context: String?, handler: String?, extra: String?, registered: Boolean, delegate: HashMap<String, String>?, value: Long?) {
        this.context = context
        this.handler = handler
        this.extra = extra
        this.registered = registered
        this.delegate = delegate
        this.value = value
    }

    constructor(delegate: ApiManager, context: c_2, handler: ApiKeyRef) {
        this.delegate = delegate
        this.context = context
        this.handler = handler
    }

    constructor(token: Context, value: Handler, context: MultiFunction) {
        this.context = token
        this.handler = value
        this.value = context
    }

    constructor(runningKey: String) {
        this.context = runningKey
        this.handler = ServiceHolder(9, false)
    }

    /**
     * Needs the ApiManager constructor; the event is posted so it is handled on the manager's
     * handler thread rather than the caller's.
     */
    override fun onEvent(event: ConnectionStatus) {
        val task = CleanupTask(16, this, event)
        (delegate as ApiManager).handler.post(task)
    }

    /**
     * Needs a Handler in handler. Looper.myLooper() is null on a thread without a looper, so such
     * callers always post.
     */
    fun runOnHandler(options: BatchOptions) {
        val r = TaskRunnable2(2, this, options)
        val looper = Looper.myLooper()
        val target = handler as Handler
        if (looper == target.looper) {
            r.run()
            return
        }
        target.post(r)
    }

    fun registerCallback() {
        val callbackHandler = handler as Handler
        // Registers at most once: delegate becomes the callback only after registration succeeds,
        // so later calls see it set and do nothing, while a failed attempt leaves it null and can
        // be retried.
        if ((delegate as NetworkStateCallback?) == null) {
            val connectivityManager = (context as Context).getSystemService(ConnectivityManager::class.java)
            if (connectivityManager != null) {
                val request = NetworkRequest.Builder()
                    .addCapability(12)
                    .addCapability(15)
                    .build()
                val sdk = Build.VERSION.SDK_INT
                // API 31 and up registers for the best-matching network. API 26 to 30 uses the
                // overload that takes a handler. Older releases take no handler, so callbacks
                // arrive on a thread the framework picks.
                val bestMatch = sdk >= 31
                val callback = NetworkStateCallback(this, bestMatch, connectivityManager)
                val err = runCatching {
                    if (bestMatch) {
                        connectivityManager.registerBestMatchingNetworkCallback(request, callback, callbackHandler)
                    } else if (sdk >= 26) {
                        connectivityManager.registerNetworkCallback(request, callback, callbackHandler)
                    } else {
                        connectivityManager.registerNetworkCallback(request, callback)
                    }
                    delegate = callback
                }.exceptionOrNull()
                if (err != null) {
                    Log.w("DodoPhoneNetwork", "network kind is not followed: ".plus(err.javaClass.simpleName))
                }
                // Posted whether or not registration threw, so the follow-up task runs on the
                // callback handler in both cases.
                callbackHandler.post(TaskRunnable(6, this))
                return
            }
        }
    }

    /**
     * Needs the ApiManager and ApiKeyRef constructor. If no connection is stored under that key,
     * the event is dropped.
     */
    fun dispatchToProvider(event: ConnectionStatus) {
        val connection = (delegate as ApiManager).connections[handler as ApiKeyRef] as ApiConnection?
        if (connection != null) {
            connection.onConnectionResult(event)
        }
    }
}
