/*
 * Suspend effect that returns a lazy list to its first item whenever active is false, and does
 * nothing while active is true.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

class ListStateResetEffect(
    private val active: Boolean,
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!active) {
            // Jump back to the top if the list has been scrolled
            if (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0) {
                listState.requestScrollToItem(0)
            }
        }
    }
}
