/*
 * Renders one animated-content frame. A null target gets emptyContent; any other target goes to
 * targetContent with an expanded flag. Each branch sits in its own replace group.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import app.layout.AppLayoutResponse

class AnimatedIntroContent(
    private val emptyContent: ComposableLambda,
    private val targetContent: ComposableLambda,
    private val state: LayoutStateHolder,
) : Function4<AnimatedContentScope, AppLayoutResponse?, Composer, Int, Unit> {
    override fun invoke(
        it: AnimatedContentScope,
        target: AppLayoutResponse?,
        composer: Composer,
        changed: Int,
    ) {
        if (target == null) {
            composer.startReplaceGroup(-1145661949)
            emptyContent.invoke(composer, 0)
        } else {
            composer.startReplaceGroup(-1145661376)
            // Expansion needs both the held flag and an expandable layout.
            val expanded = state.expanded.value && target.layout.expandable
            targetContent.invoke(target, expanded, composer, (changed shr 3) and 14)
        }
        composer.endReplaceGroup()
    }
}
