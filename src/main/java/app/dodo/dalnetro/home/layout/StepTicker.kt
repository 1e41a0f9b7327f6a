/*
 * Always resets to 0 first. Once started, the loop stops only when the calling coroutine is
 * cancelled, because delay throws on cancellation.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Cycles the step through 0..7 every 90 ms while active.
internal suspend fun MutableIntState.stepTicker(
    active: Boolean
) {
    intValue = 0
    if (!active) return
    while (true) {
        delay(90)
        intValue = (intValue + 1) % 8
        if (!active) break
    }
}
