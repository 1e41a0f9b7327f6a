/*
 * Lifecycle observer whose eventId decides how the target is cast and which events it handles. Ids
 * 0 and 1 expect a MainActivity, and any other id expects a ForegroundState. Id 0 cancels pending
 * input on stop, id 1 tears down on destroy, and the rest mirror start and stop into started.
 */
package androidx.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.P_2

import app.dodo.dalnetro.MainActivity
import tracking.ForegroundState

class LifecycleCallback(val eventId: Int, val target: Any) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (eventId) {
            0 -> {
                val f = target as MainActivity
                if (event == Lifecycle.Event.ON_STOP) {
                    f.window?.peekDecorView()?.cancelPendingInputEvents()
                }
            }
            1 -> {
                val f = target as MainActivity
                if (event == Lifecycle.Event.ON_DESTROY) {
                    f.f.b = null
                    // This runs only when the destroy is not a configuration change, so a rotation
                    // keeps these entries.
                    if (!f.isChangingConfigurations) {
                        f.d().a_3.run {
                            values.forEach(P_2::a)
                            clear()
                        }
                    }
                    val executor = f.j
                    val host = executor.h
                    // The executor is removed both as a posted callback and as a draw listener, so
                    // neither fires after destroy.
                    host.window.decorView.removeCallbacks(executor)
                    host.window.decorView.viewTreeObserver.removeOnDrawListener(executor)
                }
            }
            else -> {
                val f = target as ForegroundState
                if (event == Lifecycle.Event.ON_START) {
                    f.started = true
                } else if (event == Lifecycle.Event.ON_STOP) {
                    f.started = false
                }
            }
        }
    }
}
