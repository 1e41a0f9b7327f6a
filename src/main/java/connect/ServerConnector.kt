/*
 * Prepares the connection of the stored server before a start that no screen asked for (the
 * system's always-on start, AlwaysOnStarter): the VPN consent must be there, since no activity can
 * ask for it then. Written from its callers: connect gives ReadyResult or FailedResult(reason).
 */
package connect

import android.content.Context
import android.net.VpnService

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
}
