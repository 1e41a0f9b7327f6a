/*
 * Turns two optional labelled callbacks into a list of d_2 entries and passes it with the y_2
 * receiver to j_2.w.a, so one instance serves as a (y_2) -> Unit block.
 */
package app.dodo.dalnetro.home

import androidx.compose.ui.semantics.d_2
import androidx.compose.ui.semantics.j_2
import androidx.compose.ui.semantics.y_2

internal class SemanticsActions(
    val hasFirstAction: Boolean,
    val firstLabel: String,
    val hasSecondAction: Boolean,
    val skipSecond: Boolean,
    val secondLabel: String,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit
) : (y_2) -> Unit {

    override fun invoke(semantics: y_2) {
        val actions = buildList {
            if (hasFirstAction) {
                add(d_2(firstLabel) {
                    firstAction()
                    true
                })
            }
            // Added only when hasSecondAction is true and skipSecond is false; if neither entry is
            // added, the empty list is still passed on.
            if (hasSecondAction && !skipSecond) {
                add(d_2(secondLabel) {
                    secondAction()
                    true
                })
            }
        }
        j_2.w.a(semantics, actions)
    }
}
