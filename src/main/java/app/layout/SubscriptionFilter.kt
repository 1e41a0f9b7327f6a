/*
 * Packs several small lambdas that all capture one subscription id into a single function object,
 * and kind chooses which body runs on the argument. Depending on kind, it marks a message read,
 * drops a provider from a list, tests an id for equality, writes the id into preferences,
 * translates a string, or sets semantics on a Compose receiver. Each branch casts its argument, so
 * passing a type its kind does not expect throws ClassCastException.
 */
package app.layout

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.datastore.preferences.core.MutablePreferences
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.storage.DataStoreKeys
import app.subscription.ProviderValue

internal class SubscriptionFilter(
    val subscriptionId: String?,
    val kind: Int
) : (Any?) -> Any? {
    /**
     * keys is ignored, and this constructor always selects kind 7, the preferences writer.
     */
    constructor(keys: DataStoreKeys, subscriptionId: String?) : this(subscriptionId, 7)

    override fun invoke(value: Any?): Any? {
        when (kind) {
            // Returns a new list in which every message whose id matches, duplicates included,
            // gets isRead true; the other messages are kept as the same instances.
            0 -> return (value as List<InboxMessage>).map { message ->
                if (message.id == subscriptionId) {
                    message.copy(isRead = true)
                } else {
                    message
                }
            }
            1 -> return (value as ProviderList).filter { it.id != subscriptionId }
            2 -> return (value as SubscriptionKey).subscriptionId == subscriptionId
            3 -> return (value as SubscriptionKey).subscriptionId == subscriptionId
            4 -> return k3.u.U(value as String, "$subscriptionId\n")
            5 -> return (value as ProviderList).filter { it.id != subscriptionId }
            // When owner is null the result is true only if subscriptionId is also null.
            6 -> return (value as ProviderValue).owner?.id == subscriptionId
            // Sets the current subscription key first, then passes the same preferences to
            // rememberSubscription; returns null rather than Unit.
            7 -> {
                val preferences = value as MutablePreferences
                preferences[DataStoreKeys.currentSubscriptionKey] = subscriptionId
                DataStoreKeys.rememberSubscription(preferences, subscriptionId)
                return null
            }
            8 -> {
                val receiver = value as SemanticsPropertyReceiver
                androidx.compose.ui.semantics.w_2.d(receiver, subscriptionId)
                return Unit
            }
            9 -> {
                val receiver = value as SemanticsPropertyReceiver
                // Unlike kind 8 and the default branch, a null id leaves the receiver untouched.
                if (subscriptionId != null) {
                    androidx.compose.ui.semantics.w_2.d(receiver, subscriptionId)
                }
                return Unit
            }
            10 -> return LocalizedStrings2.translate(subscriptionId, value as String)
            11 -> {
                val receiver = value as SemanticsPropertyReceiver
                androidx.compose.ui.semantics.w_2.d(receiver, subscriptionId)
                androidx.compose.ui.semantics.w_2.f(receiver, 0)
                return Unit
            }
            else -> {
                val receiver = value as SemanticsPropertyReceiver
                androidx.compose.ui.semantics.w_2.d(receiver, subscriptionId)
                return Unit
            }
        }
    }
}
