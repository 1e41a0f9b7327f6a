/*
 * Detects ids added since the previous call and records the current list; when active, it animates
 * to the header row of the first added subscription.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Scrolls to the header of the first subscription whose id was not known before.
private suspend fun ScrollToFirstNewId(
    ids : List<String>,
    active : Boolean,
    listState : LazyListState,
    state : HomeState2,
    knownIds : MutableState<List<String>?>,
) {
    // Example: old [a, b] and ids [a, c, b] give 1; the result is null when there was no earlier
    // list or nothing is new.
    val added = knownIds.value?.let { old -> ids.indexOfFirst { it !in HashSet(old) }.takeIf { it >= 0 } }
    knownIds.value = ids

    if (added != null && !active) {
        LazyListState.i(listState)
        return
    }
    if (added == null) return

    val items = HomeComponents.buildServerItems(state.subscriptions, state.collapsed, ServerKey::getStableKey)
    items.indexOfFirst { it is HeadItem && it.subscriptionIndex == added }
        .takeIf { it >= 0 }
        ?.let { listState.animateScrollToItem(it) }
}
