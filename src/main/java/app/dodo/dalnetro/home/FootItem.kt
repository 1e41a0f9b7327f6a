/*
 * A footer entry for one subscription. The "foot" label prefix keeps its key distinct.
 */
package app.dodo.dalnetro.home

internal data class FootItem(val subscriptionIndex: Int, val id: String) : HomeItemState() {
    override val label get() = "foot\n$id"
    override val count get() = subscriptionIndex

    override fun toString(): String = "Foot(subscriptionIndex=$subscriptionIndex, id=$id)"
}
