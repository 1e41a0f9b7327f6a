/*
 * Labels a head entry as the line "head" followed by id; index is left out of the label.
 */
package app.dodo.dalnetro.home

internal data class Head(val id: String, val index: Int) : LabelProvider() {

    override fun getLabel(): String {
        return "head\n$id"
    }

}
