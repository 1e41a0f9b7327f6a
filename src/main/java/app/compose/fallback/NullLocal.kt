/*
 * Supplies a default whose provide returns null. Instance is a single shared zero-arity object.
 */
package app.compose.fallback

import functions.Clock
import kotlin.jvm.internal.Lambda

class NullLocal(arity: Int) : Lambda<Any?>(arity), Clock<Any?> {
    override fun provide(): Any? = null

    companion object {
        @JvmField
        val Instance = NullLocal(0)
    }
}
