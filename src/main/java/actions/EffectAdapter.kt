/*
 * Dispatches a one-argument callback on kind, using a fixed flag and target. It either starts an
 * assistant's intro and returns its reset effect, applies an alpha state to a graphics layer, or
 * forwards a boolean to the activity on its UI thread.
 */
package actions

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import app.dodo.dalnetro.ActivityStateUpdate
import app.dodo.dalnetro.MainActivity

class EffectAdapter(val flag: Boolean, val target: Any?, val kind: Int) : Function1<Any?,
    Any?> {

    /**
     * An instance built from an activity always takes the last branch.
     */
    constructor(activity: MainActivity, flag: Boolean) : this(flag, activity, 2)

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> { p1 as DisposableEffectScope;
            val state = target as AssistantController
            // The intro runs only once: introDone is set before anything is scheduled, so a later
            // pass with the flag still true does nothing.
            if (flag && !state.introDone) {
                state.introDone = true
                // Each step scheduled below is tagged with the new epoch value.
                state.epoch++
                val spoken = state.epoch
                state.startedAt = (state.clock.invoke() as Number).toLong()
                // Steps are posted 900, 1000, 1600 and 4000 ms later. The first three depend on
                // state flags; the last is always posted.
                if (!state.resumed) state.postDelayed(spoken, 900L, ControllerAction(state, 9))
                if (!state.greeted) state.postDelayed(spoken, 1000L, ControllerAction(state, 10))
                if (!state.hintShown && state.inputs.items.isEmpty()) state.postDelayed(spoken, 1600L, ControllerAction(state, 11))
                state.postDelayed(spoken, 4000L, ControllerAction(state, 1))
                // With neither trouble nor rescue set, or while offline, the state is only
                // published; otherwise the controller is started.
                if ((state.trouble == null && state.rescue == null) || state.offline) {
                    state.publishState()
                } else {
                    state.start()
                }
            }
            // Returned in every case, whether or not the intro ran.
            SessionResetEffect(flag, state)
        }
        1 -> {
            val layer = p1 as androidx.compose.ui.graphics.O_2
            val alpha = target as State<*>
            layer.h((alpha.value as Number).toFloat())
            if (flag) layer.i(-1f)
            Unit
        }
        else -> {
            val p2 = p1 as Boolean
            val p10 = target as MainActivity
            val act = p10
            // The boolean and flag go into the update, which runs on the UI thread, so this branch
            // can be called from any thread.
            p10.runOnUiThread(ActivityStateUpdate(p2, act, flag))
            Unit
        }
    }
}
