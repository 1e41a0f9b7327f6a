/*
 * Moves focus to the connect control when the list changes from empty to non-empty while active,
 * then stores the current emptiness for the next call.
 */
package app.dodo.dalnetro.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun wasEmptyFocusRequest(
    empty: Boolean,
    active: Boolean,
    wasEmpty: MutableState<Boolean>,
    connectRequester: FocusRequester
) {
    if (wasEmpty.value && !empty && active) {
        // waits for the next frame before moving focus
        withFrameNanos { }
        // Focus failures are swallowed, so a requester that is not attached does not crash the
        // caller.
        runCatching { connectRequester.requestFocus() }
    }
    wasEmpty.value = empty
}
