/*
 * Chooses activeText or inactiveText from state.storiesAvailable and passes it with the y_2
 * receiver to w_2.d, as a (y_2) -> Unit block.
 */
package app.dodo.dalnetro.home

import androidx.compose.ui.semantics.w_2
import androidx.compose.ui.semantics.y_2

internal class StateDescription(
    val state: HeaderBranding,
    val activeText: String,
    val inactiveText: String,
    val kind: Int
) : (y_2) -> Unit {

    override fun invoke(semantics: y_2) {
        when (kind) {
            0 -> {
                // The flag is read on each call, so the text follows storiesAvailable at that
                // moment.
                val text = if (state.storiesAvailable) activeText else inactiveText
                w_2.d(semantics, text)
            }
            else -> {
                val text = if (state.storiesAvailable) activeText else inactiveText
                w_2.d(semantics, text)
            }
        }
    }
}
