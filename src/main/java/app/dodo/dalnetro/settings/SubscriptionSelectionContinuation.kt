/*
 * Registers the given subscriptions with the content settings store (the ServiceAction kind 26 the
 * other version posts to the CacheStore), then reconciles selectedId with that list. The first entry is auto-picked at most once, governed by the picked flag.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import app.layout.AppEndpoint
import app.layout.CacheStore
import subscriptions.NetworkSwitchManager

class SubscriptionSelectionContinuation(
    private val services: CacheStore,
    private val subscriptions: List<AppEndpoint>,
    private val service: NetworkSwitchManager,
    private val picked: MutableState<Boolean>,
    private val selectedId: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.register(subscriptions)

        // Picks the first subscription once, if nothing is selected yet.
        if (picked.value.not() && subscriptions.isNotEmpty()) {
            // picked is set even when a selection already exists, and it stays false while the
            // list is empty, so the first non-empty list decides.
            picked.value = true
            if (selectedId.value.length == 0) {
                selectedId.value = subscriptions.first().id
            }
        }

        // Clears a selection that no longer matches any subscription.
        val allDeleted = subscriptions.all { it.id != selectedId.value }
        if (allDeleted) {
            selectedId.value = ""
        }
    }
}
