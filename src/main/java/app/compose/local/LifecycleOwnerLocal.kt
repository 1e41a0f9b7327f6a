/*
 * Supplies a default whose provide always throws IllegalStateException, so reading this local with
 * no lifecycle owner provided fails at once.
 */
package app.compose.local

import functions.Clock
import kotlin.jvm.internal.Lambda

class LifecycleOwnerLocal(arity: Int) : Lambda<Any?>(arity), Clock<Any?> {
    override fun provide(): Any? {
        throw IllegalStateException("CompositionLocal LocalLifecycleOwner not present")
    }

    companion object {
        @JvmField
        val Instance = LifecycleOwnerLocal(0)
    }
}
