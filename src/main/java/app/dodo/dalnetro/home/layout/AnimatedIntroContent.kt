/*
 * Renders one animated-content frame. A null target gets emptyContent; any other target goes to
 * targetContent with an expanded flag. Each branch sits in its own replace group.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.runtime.Composable
import app.layout.AppLayoutResponse

@Composable
internal fun AnimatedIntroContent(
    emptyContent: @Composable () -> Unit,
    targetContent: @Composable (AppLayoutResponse, Boolean) -> Unit,
    state: LayoutStateHolder,
    target: AppLayoutResponse?,
) {
    if (target == null) {
        emptyContent()
    } else {
        // Expansion needs both the held flag and an expandable layout.
        val expanded = state.expanded.value as Boolean && target.layout.serversTab
        targetContent(target, expanded)
    }
}
