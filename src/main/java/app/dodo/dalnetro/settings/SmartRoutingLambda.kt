/*
 * Packs three unrelated actions into one no-argument function, chosen by arity. Arity 0 clears the
 * smart routing provider settings and passes counter.h() + 1 to counter.i. Arity 1 runs an
 * optional menu item click, then a follow-up action. Any other arity tests a regex against text.
 */
package app.dodo.dalnetro.settings

import app.dodo.dalnetro.ui.MenuItem
import app.routing.SmartRouting
import app.storage.PrefsEditor

class SmartRoutingLambda(
    val arity: Int,
    val first: Any?,
    val second: Any?,
) : () -> Any? {

    /**
     * Only the regex branch returns a value, a Boolean; the other branches return Unit.
     */
    public override fun invoke(): Any? =
        when (arity) {
            0 -> {
                val holder = first as SmartRouting
                val state = second as androidx.compose.runtime.l0_2
                val editor = holder.store.prefs.edit()
                val batch = PrefsEditor(editor)
                batch.putString("smart_routing_provider_profile_json", null)
                batch.putBool("smart_routing_provider_enabled", false)
                editor.apply()
                val counter = state as androidx.compose.runtime.s0_2
                counter.i(counter.h() + 1)
                Unit
            }
            1 -> {
                // A null item skips the click, but action still runs, and it always runs after
                // onClick.
                val item = first as MenuItem?
                val action = second as () -> Any?
                if (item != null) {
                    item.onClick()
                }
                action()
                Unit
            }
            else -> (first as Regex).containsMatchIn(second as CharSequence)
        }
}
