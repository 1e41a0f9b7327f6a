/*
 * Keyed on active, launches an effect that does nothing while active is true and, once it turns
 * false, calls LazyListState.i on the list only if it is scrolled away from the very top.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

// Resets the list's scroll position once the list is no longer active.
@Composable
private fun ListStateResetEffect(active : Boolean, listState : LazyListState) {
    LaunchedEffect(active) {
        if (active) return@LaunchedEffect

        // Only reset when the list is not already at the start of its first item.
        val needsReset = listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0
        if (needsReset) {
            LazyListState.i(listState)
        }
    }
}
