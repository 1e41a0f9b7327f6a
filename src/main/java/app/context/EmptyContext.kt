/*
 * A context with no elements. Lookups return null, fold returns the initial value, plus returns
 * the other context and minusKey returns itself. readResolve makes deserialization yield this same
 * object, so identity checks against it still hold.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

internal object EmptyContext : CoroutineContext, Serializable {

    private const val serialVersionUID: Long = 0L

    private fun readResolve(): Any = EmptyContext

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial
    override fun plus(context: CoroutineContext): CoroutineContext = context
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this
    override fun hashCode(): Int = 0
    override fun toString(): String = "EmptyCoroutineContext"
}
