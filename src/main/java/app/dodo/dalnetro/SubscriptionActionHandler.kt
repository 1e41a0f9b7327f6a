/*
 * Answers per-subscription UI callbacks by kind: 0 and 1 turn a server entry into a ping label, 2
 * returns a tag's latency unless the tag is hidden, 3 runs an action-menu choice, and any other
 * kind saves a server order. Ping lookups key the cache by the subscription id together with the
 * server tag. Kinds 3 and up return Unit because their work is done through the activity's state.
 */
package app.dodo.dalnetro

import app.dodo.dalnetro.home.ServerEntry
import app.dodo.dalnetro.home.SubscriptionAction
import app.dodo.dalnetro.home.SubscriptionItem
import control.ServerOrderStore
import format.PingFormat
import prefs.PreferenceStore
import prefs.PreferenceWriter
import sorting.ServerOrder

internal class SubscriptionActionHandler(
    private val activity: MainActivity,
    private val item: SubscriptionItem,
    private val kind: Int,
) : (Any?) -> Any? {

    override fun invoke(input: Any?): Any? {
        val mainActivity = activity
        val serverItem = item

        return when (kind) {
            0 -> {
                val entry = input as ServerEntry
                PingFormat.label(mainActivity.pingCache().get(mainActivity.serverKey(serverItem.id, entry.tag)))
            }

            1 -> {
                val entry = input as ServerEntry
                PingFormat.label(mainActivity.pingCache().get(mainActivity.serverKey(serverItem.id, entry.tag)))
            }

            2 -> {
                val candidate = input as String
                if (candidate !in mainActivity.hiddenTags()) {
                    mainActivity.pingCache().get(mainActivity.serverKey(serverItem.id, candidate)).latency
                } else null
            }

            3 -> {
                val action = input as SubscriptionAction
                // The action menu is closed before the chosen action runs, so each branch starts
                // with no menu open.
                mainActivity.actionMenuSubscription.value = null

                // Branches follow the SubscriptionAction ordinal: pin toggle, sort dialog, logs
                // dialog, then details.
                when (action.ordinal) {
                    0 -> {
                        val store = PreferenceStore(mainActivity, 0)
                        val saved = store.getStringList("pinned_subscription_ids")
                        val pinned = (saved ?: emptyList()).toMutableList()
                        // Pinning toggles membership. For example, with a saved list [a, b], item
                        // b gives [a] and item c gives [a, b, c]. A missing list counts as empty.
                        if (serverItem.id in pinned) pinned.remove(serverItem.id)
                        else pinned.add(serverItem.id)

                        val edit = store.prefs.edit()
                        PreferenceWriter(edit).putStringList("pinned_subscription_ids", pinned)
                        edit.apply()
                        // Reloading makes the home list reflect the new pin set.
                        mainActivity.reloadSubscriptions()
                    }

                    1 -> mainActivity.sortDialogSubscription.value = serverItem

                    2 -> {
                        val logLines = serverItem.logs
                        mainActivity.logsDialogText.value = logLines
                    }

                    3 -> mainActivity.detailsSubscription.value = serverItem

                    else -> throw NoWhenBranchMatchedException()
                }
                Unit
            }

            else -> {
                val updatedApps = mainActivity.sortDialogSubscription
                val item = serverItem
                val order = input as ServerOrder

                val saveResult = runCatching {
                    val store = PreferenceStore(mainActivity, 0)
                    val orders = ServerOrderStore(store).load()
                    // The copy keeps the loaded entries in their iteration order, and this
                    // subscription's key is then replaced or appended.
                    val updated = LinkedHashMap(orders)

                    updated[item.id] = order
                    store.edit { it.putServerOrders(updated) }
                }

                // Only after a successful save are subscriptions reloaded. The open sort dialog's
                // subscription is then swapped for the reloaded copy when the ids still match, so
                // the dialog shows the saved order. A failed save goes to the else branch instead.
                if (!saveResult.isFailure) {
                    mainActivity.reloadSubscriptions()
                    val app = mainActivity.homeState()
                    if (app != null) {
                        val updatedItem =
                            app.subscriptions.firstOrNull { it.id == item.id }
                        if (updatedItem != null && updatedApps.value?.id == updatedItem.id) {
                            updatedApps.value = updatedItem
                        }
                    }
                } else {
                    androidx.compose.runtime.u.j(mainActivity, "getString(...)", R.string.appRulesSaveFailed)
                }
                Unit
            }
        }
    }
}
