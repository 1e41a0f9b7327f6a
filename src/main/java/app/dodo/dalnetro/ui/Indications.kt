/*
 * The two clickable indications the root provides: TV builds get the bounded highlight with its
 * focus rings, every other device the unbounded one (HighlightIndicationFactory).
 */
package app.dodo.dalnetro.ui

import androidx.compose.foundation.IndicationNodeFactory

object Indications {
    val tv: IndicationNodeFactory get() = HighlightIndicationFactory.RoundedIndication
    val standard: IndicationNodeFactory get() = HighlightIndicationFactory.CircularIndication
}
