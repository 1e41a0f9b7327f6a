/*
 * A footer entry for one subscription. The "foot" label prefix keeps its key distinct.
 */
package app.dodo.dalnetro.home

internal data class FootItem(val subscriptionIndex: Int, val id: String) : HomeItemState() {
    override fun getLabel() = "foot\n$id"
    override fun getCount() = subscriptionIndex

    override fun toString(): String = "Foot(subscriptionIndex=$subscriptionIndex, id=$id)"
}
