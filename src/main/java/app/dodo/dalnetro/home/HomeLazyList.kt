/*
 * Fills a lazy list scope with one row per HomeItemState. Every row receives the same home state,
 * focus requester map, ping lock, slot contents and callbacks, so HomeItemRow decides what each
 * item draws.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

internal class HomeLazyList(
    private val items: List<HomeItemState>,
    private val homeState: HomeState2,
    private val focusers: HashMap<String, FocusRequester>,
    private val actions: PingRefreshLock,
    private val headerContent: @Composable () -> Unit,
    private val isConnected: Boolean,
    private val isCompact: Boolean,
    private val selectedLinkName: String,
    private val linkIds: Array<String>,
    private val footerContent: @Composable () -> Unit,
    private val onRetry: () -> Unit,
    private val emptyContent: @Composable () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // Each item's label is its key, so labels must be unique across the list, or Compose
        // rejects the duplicate keys. The content type is the item's class, so rows of the same
        // kind can reuse compositions while scrolling.
        p1.items(
            items = items,
            key = { it.label },
            contentType = { it::class },
        ) { item ->
            HomeItemRow(
                item,
                homeState,
                focusers,
                actions,
                headerContent,
                isConnected,
                isCompact,
                selectedLinkName,
                linkIds,
                footerContent,
                onRetry,
                emptyContent,
            )
        }
    }
}
