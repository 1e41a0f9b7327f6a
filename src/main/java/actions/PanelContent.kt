/*
 * Emits the assistant panel for the current AssistantState snapshot. The width comes from layout
 * and is passed to AssistantUi.panel along with the shared layer shape, the elevation and the
 * owner controller.
 */
package actions

import androidx.compose.runtime.MutableState

class PanelContent(
    @JvmField val layerState: androidx.compose.ui.graphics.C_2,
    @JvmField val elevation: Float,
    @JvmField val layout: androidx.compose.foundation.layout.z_2,
    @JvmField val owner: AssistantController,
    @JvmField val anchorState: MutableState<AssistantState>,
) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(scope: Any?, composer: Any?, changed: Any?) {
        val snapshot = anchorState.value
        // Panel width is the available width minus margins, at most 336
        val spec = X.f_2(layout.b() - 32).coerceAtMost(X.f_2(336f)).c
        AssistantUi.panel(
            snapshot,
            layerState,
            elevation,
            androidx.compose.foundation.layout.H0_2.m(androidx.compose.ui.q.a, spec),
            owner,
            composer as androidx.compose.runtime.m_2,
            0,
        )
    }
}
