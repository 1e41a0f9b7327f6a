/*
 * An immutable chain of coroutine context nodes. Each node holds one element plus a left context,
 * and the chain ends in a context that is not a CombinedContext. Lookups walk left in a loop. fold
 * visits the oldest element first. minusKey rebuilds only the nodes that change. For serialization
 * the node is replaced by a MutablePreferences holding the elements in fold order.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

internal class CombinedContext(
    private val element: CoroutineContext.Element,
    private val left: CoroutineContext
) : CoroutineContext, Serializable {

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this

        while (true) {
            // The node's own element is checked before anything to its left, so the rightmost
            // match wins.
            cur.element[key]?.let { return it }

            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Folds the left side first and this element last, giving left-to-right order.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    /**
     * If this node holds the key, dropping it leaves just left. Otherwise an unchanged left
     * returns this, a left that became empty collapses to the bare element, and any other left
     * gets a new node.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        element[key]?.let { left }
            ?: left.minusKey(key)
                .let { newLeft ->
                    when {
                        newLeft === left -> this
                        newLeft === EmptyContext -> element
                        else -> CombinedContext(element, newLeft)
                    }
                }

    /**
     * Adding EmptyContext returns this node unchanged.
     */
    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyContext) this else super.plus(context)

    private fun writeReplace(): Any {
        val elements = arrayOfNulls<CoroutineContext>(size())
        var index = 0
        fold(Unit) { _, element -> elements[index++] = element }
        // Confirms that fold produced exactly size() elements, so no array slot stays null.
        check(index == elements.size)
        return MutablePreferences(elements)
    }

    /**
     * The sum of left's hash and the element's hash.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    // Equal when both hold the same number of elements and every element of this one is found in the other.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is CombinedContext) {
            if (other.size() != size()) return false

            var curCtx = this
            while (true) {
                if (!other.contains(curCtx.element)) return false
                val next = curCtx.left
                // The chain's tail is cast to an element and must also be present in the other
                // context.
                if (next !is CombinedContext) return other.contains(next as CoroutineContext.Element)
                curCtx = next
            }
        } else {
            return false
        }
    }

    private fun contains(element: CoroutineContext.Element): Boolean = this[element.key] == element

    private fun size(): Int {
        // Starts at 2 for this element and the non-combined tail. For example, (a, (b, c)) counts
        // 3.
        var size = 2
        var cur = left
        while (true) {
            if (cur !is CombinedContext) return size
            cur = cur.left
            size++
        }
    }

    /**
     * Produces, for example, "[a, b]".
     */
    override fun toString(): String =
        fold("") { acc, element ->
            acc + (if (acc.isEmpty()) "" else ", ") + element
        }.let {
            "[$it]"
        }
}
