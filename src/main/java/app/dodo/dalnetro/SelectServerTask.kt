/*
 * Switches a subscription to its fastest allowed server. It looks the subscription up again in the
 * current home state, removes excluded servers, and lets pickFastest measure them within the
 * timeout. Missing home state, a vanished subscription, or no winner ends the task with nothing
 * changed.
 */
package app.dodo.dalnetro

import actions.AssistantUtils
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem

class SelectServerTask(private val activity: MainActivity, private val timeoutMs: Long, private val section: SubscriptionItem) : Runnable {
    override fun run() {
        var picked: ServerItem? = null
        // Cleared before any early return, so it is reset even when no server is picked.
        activity.autoSelectState.value = null
        val home = activity.homeState() ?: return
        val subscription = home.subscriptions.firstOrNull { it.id == section.id } ?: return
        val candidates = subscription.orderedServers(activity.serverOrder()).filter { !activity.excludedServerIds().contains(it.id) }
        val best = AssistantUtils.pickFastest(candidates, timeoutMs, ServerLatencyFunction(activity, subscription, 1))
        val fastest = best?.first as ServerItem? ?: return
        // Switch only when the fastest server is not already selected
        if (fastest.id != home.selectedServerId) {
            picked = fastest
        }
        if (picked != null) {
            activity.selectServer(subscription, picked)
        }
    }
}
