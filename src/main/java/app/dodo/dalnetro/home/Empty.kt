/*
 * Placeholder list entry for a subscription index, labelled by its id.
 */
package app.dodo.dalnetro.home

data class Empty(val id: String, val index: Int) : LabelProvider() {
    override fun getLabel(): String = "empty\n$id"
}
