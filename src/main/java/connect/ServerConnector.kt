/*
 * Prepares the connection of the stored server before a start that no screen asked for (the
 * system's always-on start, AlwaysOnStarter): the VPN consent must be there, since no activity can
 * ask for it then. Written from its callers: connect gives ReadyResult or FailedResult(reason).
 */
package connect

import android.content.Context
import android.net.VpnService
import app.routing.SmartRouting
import app.routing.SubscriptionRouter
import app.storage.FlutterPrefs
import encoding.JsonWriter

sealed class ConnectOutcome

/** The connection can start: the VPN consent is given. */
object ReadyResult : ConnectOutcome()

/** The connection cannot start; [reason] names why, for the log. */
data class FailedResult(val reason: String) : ConnectOutcome()

object ServerConnector {
    /**
     * [label] is the title of the active-VPN notification in the app's language, which the start
     * that follows shows; the check itself needs only the consent.
     */
    @JvmStatic
    fun connect(context: Context, label: String): ConnectOutcome =
        if (VpnService.prepare(context.applicationContext) == null) ReadyResult else FailedResult("permission")

    private var store: SubscriptionRouter? = null
    private var storeContext: Context? = null

    /**
     * The one store of the subscriptions' routing profiles (ProviderFactory's server store), so
     * that an update supersedes older work on the same subscription. A profile it receives
     * becomes the service profile of the smart routing page ("from the key's routing headers").
     */
    @JvmStatic
    @JvmName("getStore")
    @Synchronized
    internal fun getStore(context: Context): SubscriptionRouter = store?.takeIf { storeContext === context.applicationContext }
        ?: FlutterPrefs(context.applicationContext, 0).let { prefs ->
            SubscriptionRouter(prefs) { _, profile ->
                SmartRouting(prefs).importProfile(StringBuilder().also { JsonWriter.write(it, profile.toMap()) }.toString())
            }
        }.also { store = it; storeContext = context.applicationContext }
}
