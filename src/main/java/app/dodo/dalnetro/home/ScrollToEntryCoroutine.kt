package app.dodo.dalnetro.home

import androidx.compose.foundation.lazy.LazyListState

/**
 * Finds the first item whose label equals entry and scrolls the list to that index minus two.
 */
suspend fun scrollToEntry(entry: String?, scrollState: LazyListState, items: List<LabelProvider>) {
    val index = if (entry != null) {
        items.indexOfFirst { it.label == entry }
    } else {
        -1
    }
    // Index 5 passes 3; a null or missing entry (-1) and indexes 0 to 2 suspend on nothing.
    if (index > 2) {
        scrollState.scrollToItem(index - 2)
    }
}
