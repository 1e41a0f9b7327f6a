/*
 * A header entry for one subscription, with its segment position. The "head" prefix keeps its key
 * apart from the matching footer's.
 */
package app.dodo.dalnetro.home

internal data class HeadItem(
    val subscriptionIndex: Int,
    val id: String,
    val segment: ListItemPosition,
) : HomeItemState() {
    override fun getLabel() = "head\n$id"
    override fun getCount() = subscriptionIndex

    override fun toString(): String = "Head(subscriptionIndex=$subscriptionIndex, id=$id, segment=$segment)"
}
