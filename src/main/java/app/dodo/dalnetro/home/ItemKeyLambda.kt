/*
 * Turns a list position into a key by applying key to the item at that index; an index outside
 * items throws.
 */
package app.dodo.dalnetro.home

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(key: RowSelector, private val items: List<Any?>) : Lambda<Any?>(1), (Any?) -> Any? {
    private val key: (Any?) -> Any? = key

    override fun invoke(index: Any?): Any? {
        return key.invoke(items[(index as Number).toInt()])
    }
}
