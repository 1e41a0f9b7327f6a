/*
 * Each call passes items[index] to contentType and returns its result; indices outside items
 * throw.
 */
package app.dodo.dalnetro.home

// Maps a row index of a lazy list to the content type of the item at that index.
private class ContentTypeLambda(
    private val contentType : (Any?) -> Any?,
    private val items : List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index : Int) : Any? = contentType(items[index])
}
