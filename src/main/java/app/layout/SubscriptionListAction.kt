/*
 * Bundles three actions over one captured list, selected by kind. It can fold messages into an
 * inbox list, save provider values as a string list, or place measured layout items.
 */
package app.layout

import androidx.compose.ui.layout.Placeable
import app.storage.PrefsEditor
import app.subscription.ProviderValue

internal class SubscriptionListAction(
    val kind: Int,
    val subscriptions: ArrayList<*>
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                // Starts from the given list and inserts each captured message in turn through
                // insertMessage; an empty captured list returns the input unchanged.
                return subscriptions.fold(value as List<InboxMessage>) { current, message ->
                    insertMessage(current, message as InboxMessage)
                }
            }
            1 -> {
                val editor = value as PrefsEditor
                val values = subscriptions.map {
                    val subscription = it as ProviderValue
                    val owner = subscription.owner
                    // Writes the owner's JSON when an owner exists and the raw data otherwise, one
                    // string per entry in list order.
                    if (owner != null) owner.toJson() else subscription.rawData
                }
                editor.putStringList("subscriptionDataList", values)
                return Unit
            }
            else -> {
                val scope = value as Placeable.PlacementScope
                for (measurable in subscriptions) {
                    // Every item is placed at offset 0, 0.
                    Placeable.PlacementScope.d(scope, measurable as Placeable, 0, 0)
                }
            }
        }
        return Unit
    }
}
