/*
 * Each call looks up items[index] and returns key applied to it; an out-of-range index throws.
 */
package app.dodo.dalnetro.home

// Maps a row index of a lazy list to the key of the item at that index.
internal class Lambda(
    private val key : (Any?) -> Any?,
    private val items : List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index : Int) : Any? = key(items[index])
}
