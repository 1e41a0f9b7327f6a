/*
 * Watches the phone's network connectivity and carries connection and push events onto the right
 * handler threads. Each constructor fills the untyped fields context, handler, delegate, value and
 * extra with different objects, and each method casts them back to what its constructor stored. A
 * method called on an instance built by a different constructor fails with a ClassCastException.
 * The first constructor turns the object into a push message, whose string map in delegate and
 * registered flag RemoteNotificationManager.handleMessage reads. (Its Play-services connection
 * role, ApiManager's listener, is library code and is taken out, as is the network-listener role
 * of registerCallback/runOnHandler, which nothing calls: NetworkStateCallback stays out.)
 */
package app.network

import app.state.NetworkSnapshot

class PhoneNetworkMonitor {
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

    constructor(runningKey: String) {
        this.context = runningKey
        this.handler = NetworkSnapshot()
    }

    // The running-key role (NetworkPlanScheduler's monitor): context holds the key of the running
    // server, handler the noted network.
    val owner: Any? get() = context
    val snapshot: Any? get() = handler
    /** The type the last decision was made for (or the type at start), compared by reference. */
    var lastHandledType: Any? = null
    /** Set when the plan names the running server, so the same type is decided again. */
    var needsRecheck: Boolean
        get() = registered
        set(value) { registered = value }
    /** The noted time of the last ask, and of the last switch: each is made once per noted time. */
    var lastAskSince: Any? = null
    var lastSwitchSince: Any? = null
}
