/*
 * Adapts a callback and a state holder into a one-argument function. kind 0 reports the state's
 * current String, and any other kind records and reports a SortOrder.
 */
package app.dodo.dalnetro.home

import sorting.SortOrder

@Suppress("UNCHECKED_CAST")
class HomeValueCallback(
    val callback: Function1<*, *>,
    val state: androidx.compose.runtime.n0_2<*>,
    val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                // arg is ignored here; the value passed on is whatever state holds at call time.
                val value = state.value as String
                (callback as (Any?) -> Any?).invoke(value)
                return Unit
            }

            else -> {
                // Because the check below compares by identity, a second call with the same order
                // is ignored.
                val order = arg as SortOrder
                val orderState = state as androidx.compose.runtime.n0_2<Any?>
                // Only a different order is stored and reported.
                if (order !== orderState.value) {
                    orderState.value = order
                    (callback as (Any?) -> Any?).invoke(order)
                }
                return Unit
            }
        }
    }
}
