/*
 * Writes the row's label into the single shared slot focusedKey[0] whenever the focus state's b()
 * is true. It never clears the slot, so the last recorded label remains.
 */
package app.dodo.dalnetro.home

class FocusRetainHandler(private val focusedKey: Array<String?>, row: EntryRow) : (Any?) -> Any? {
    private val row: LabelProvider = row

    override fun invoke(focusState: Any?): Any? {
        val state = focusState as androidx.compose.ui.focus.y_2
        if (state.b()) focusedKey[0] = (row as EntryRow).label()
        return Unit
    }
}
