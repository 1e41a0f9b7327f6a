/*
 * The phone home top bar state that the root computes from the server-driven layout theme and
 * provides to the home screen: the servers tab label (null when the layout has no servers tab),
 * whether the servers panel is open, the tab and panel actions, and the title tint (null leaves
 * the title untinted). Without a layout theme the local holds null.
 */
package app.dodo.dalnetro.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

class TopBarState(
    val serversTab: String?,
    val panelOpen: Boolean,
    val onTab: () -> Unit,
    val onPanel: () -> Unit,
    val titleColor: Color?,
)

object TopBars {
    val local: ProvidableCompositionLocal<TopBarState?> = staticCompositionLocalOf { null }
}
