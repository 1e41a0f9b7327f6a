/*
 * Reads stored values back from their parsed JSON form: PingCache's ping records. start is the
 * network switch that NetworkTask kind 0 runs for NetworkSwitchReceiver (written from that caller).
 */
package delegates

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.dodo.dalnetro.home.StoredHomeState
import app.dodo.dalnetro.network.NetworkSwitchReceiver
import app.network.NetworkSwitchPlan
import app.tasks.BoundTaskRunnable
import ping2.PingRecord
import vpn.control.NorroFenStore

object StreamUtils {
    /**
     * A record needs a known method and a measuring time; rawMs must be 1 to 60000 or absent
     * (a failed ping), network a string or absent. Anything else gives null.
     */
    @JvmStatic
    fun parsePingRecord(value: Map<*, *>): PingRecord? {
        val method = value["method"] as? String ?: return null
        if (method !in PingRecord.validMethods) return null
        val measuredAtMs = (value["measuredAtMs"] as? Number)?.toLong() ?: return null
        val raw = value["rawMs"]
        val rawMs = when (raw) {
            null -> null
            is Number -> raw.toInt().takeIf { raw.toLong() in 1..60_000 } ?: return null
            else -> return null
        }
        val network = value["network"]
        if (network != null && network !is String) return null
        return PingRecord(rawMs, method, measuredAtMs, network as String?)
    }

    /**
     * Switches the selection from the server keyed [currentName] to the one keyed [label] (keys:
     * NetworkSwitchPlan.linkKeyOf): only while the stored selection is still the first. The app's
     * switch listeners (the open MainActivity) reconnect with the new selection on the main
     * thread, and [targetName], the plan's text for the switch, is shown as the network notice.
     * [callback] hears whether the switch was made.
     */
    @JvmStatic
    fun start(context: Context, label: String, currentName: String, targetName: String?, callback: (Boolean) -> Unit) {
        val home = StoredHomeState.read(context)
        val selected = home.selectedLink
        val target = home.subscriptions.flatMap { subscription -> subscription.servers.map { subscription to it } }
            .firstOrNull { NetworkSwitchPlan.linkKeyOf(it.second.link) == label }
        if (selected == null || NetworkSwitchPlan.linkKeyOf(selected) != currentName || target == null ||
            !NorroFenStore.compareAndSetSelection(context, selected, home.selectedSubscriptionId ?: "", target.second.link, target.first.id)
        ) {
            callback(false)
            return
        }
        Handler(Looper.getMainLooper()).post {
            @Suppress("UNCHECKED_CAST")
            for (listener in NetworkSwitchReceiver.listeners) (listener as (String) -> Unit)(target.second.link)
        }
        if (targetName != null) BoundTaskRunnable(1, targetName, context.applicationContext).run()
        callback(true)
    }
}
