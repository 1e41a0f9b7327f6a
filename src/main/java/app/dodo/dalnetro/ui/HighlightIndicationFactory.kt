/*
 * Supplies the highlight node used as a clickable indication, in two shared variants that differ
 * only in whether the press drawing stays inside the bounds.
 */
package app.dodo.dalnetro.ui

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode

/**
 * Creates [IndicationNode]s: [CircularIndication] creates unbounded nodes,
 * [RoundedIndication] bounded ones.
 */
class HighlightIndicationFactory(val shape: Int) : IndicationNodeFactory {

    companion object {
        private const val CIRCULAR = 0
        private const val ROUNDED  = 1

        @JvmField
        val CircularIndication: HighlightIndicationFactory = HighlightIndicationFactory(CIRCULAR)
        @JvmField
        val RoundedIndication: HighlightIndicationFactory  = HighlightIndicationFactory(ROUNDED)
    }

    /**
     * Any shape other than 0 yields a bounded node.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        when (shape) {
            CIRCULAR -> IndicationNode(interactionSource, bounded = false)
            else     -> IndicationNode(interactionSource, bounded = true)
        }

    /**
     * Equality is by identity, so Compose treats only the same instance as unchanged. The fixed
     * hashes stay consistent with this, because equal objects are always the same object.
     */
    override fun hashCode(): Int = if (shape == CIRCULAR) 7 else 8

    override fun equals(other: Any?): Boolean = other === this
}
