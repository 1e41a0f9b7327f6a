/*
 * Maps a list position to a content type by applying contentType to the item at that index in
 * items; an out-of-range index throws.
 */
package app.dodo.dalnetro.home

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda(contentType: RowSelector, private val items: List<Any?>) : Lambda<Any?>(1), (Any?) -> Any? {
    private val contentType: (Any?) -> Any? = contentType

    override fun invoke(index: Any?): Any? {
        return contentType.invoke(items[(index as Number).toInt()])
    }
}
