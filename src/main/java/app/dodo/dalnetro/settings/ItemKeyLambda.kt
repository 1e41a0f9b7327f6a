/*
 * Adapts a per-item key function to the index-based key callback a lazy list expects; an index
 * outside the fixed items list throws.
 */
package app.dodo.dalnetro.settings

import app.dodo.dalnetro.home.UiLambdaSwitch

/** A lazy-list item-key lambda: takes the item at the given index and returns its key from [key]. */
private class ItemKeyLambda(
    private val key: UiLambdaSwitch,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
