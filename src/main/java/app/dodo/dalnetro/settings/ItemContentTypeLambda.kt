/*
 * Returns null as every item's content type, but the item is still read, so an out-of-range index
 * throws.
 */
package app.dodo.dalnetro.settings

/** A lazy-list content-type lambda that passes the item at each index to the null-result lambda. */
private class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    private val contentType: (Any?) -> Any? = NullResultLambda
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
