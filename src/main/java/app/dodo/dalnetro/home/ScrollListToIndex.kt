/*
 * Jumps the lazy list to the given item index without animation.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToIndex(listState: LazyListState, index: Int) {
    listState.scrollToItem(index)
}
