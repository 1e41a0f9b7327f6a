/*
 * A coroutine body that, on television devices only, waits two frames and then moves focus
 * according to the current tab, respecting the activity's focus locks.
 */
package app.dodo.dalnetro

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

/** Auto-focus the appropriate UI element for the active tab. */
class FocusRequestCoroutine(
    val activity: MainActivity,
    val focusManager: FocusManager,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!activity.isTelevision()) return
        // Wait two frames before moving focus
        withFrameNanos { }
        withFrameNanos { }
        when (activity.currentTab()) {
            // Ping focus is requested whenever lock 1 is clear, or otherwise only until
            // pingFocusDone is set. Failures from requestFocus are swallowed by runCatching.
            MainActivity.Tab.PING -> if (!activity.focusLocks[1] || !activity.pingFocusDone) {
                runCatching { activity.pingFocusRequester.requestFocus() }
                activity.pingFocusDone = true
            }
            MainActivity.Tab.SERVERS -> if (!activity.focusLocks[1]) {
                runCatching { activity.serversFocusRequester.requestFocus() }
            }
            else -> if (!activity.focusLocks[0]) {
                // Other tabs move focus down from the current element unless lock 0 is set.
                focusManager.moveFocus(FocusDirection.Down)
            }
        }
    }
}
