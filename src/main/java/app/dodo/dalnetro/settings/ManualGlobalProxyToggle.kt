/*
 * Writes the manual global proxy flag under its "flutter."-prefixed key, then puts the same value
 * into state, so the stored preference and the state agree.
 */
package app.dodo.dalnetro.settings

import app.routing.SmartRouting

internal class ManualGlobalProxyToggle(
    val holder: SmartRouting,
    val state: androidx.compose.runtime.MutableState<Boolean>,
    val kind: Int,
) : () -> Any {

    /**
     * kind 0 turns the flag on, and every other kind turns it off, not just 1.
     */
    public override fun invoke(): Any = when (kind) {
        0 -> {
            val editor = holder.store.prefs.edit()
            editor.putBoolean("flutter." + "smart_routing_manual_global_proxy", true)
            editor.apply()
            state.value = true
        }
        else -> {
            val editor = holder.store.prefs.edit()
            editor.putBoolean("flutter." + "smart_routing_manual_global_proxy", false)
            editor.apply()
            state.value = false
        }
    }
}
