/*
 * Effect body that builds one LifecycleStateObserver over the seven UI states, passes it to
 * lifecycleOwner through a, and returns a DisposeEffect carrying that same owner and observer.
 * Each activation therefore pairs one observer with its own dispose result.
 */
package app.dodo.dalnetro.home

import actions.DisposeEffect
import androidx.compose.runtime.l0_2
import androidx.compose.runtime.m0
import androidx.compose.runtime.n0_2
import androidx.lifecycle.v_2

class LifecycleObserverEffect(
    private val lifecycleOwner: v_2,
    private val expandedState: n0_2,
    private val selectedState: m0,
    private val focusRequester: l0_2,
    private val scrollState: n0_2,
    private val pinState: n0_2,
    private val menuState: n0_2,
    private val dialogState: n0_2,
) : (Any?) -> Any? {

    override fun invoke(effectScope: Any?): DisposeEffect {
        val observer = LifecycleStateObserver(
            expandedState, selectedState, focusRequester,
            scrollState, pinState, menuState, dialogState,
        )
        lifecycleOwner.a(observer)
        return DisposeEffect(10, lifecycleOwner, observer)
    }
}
