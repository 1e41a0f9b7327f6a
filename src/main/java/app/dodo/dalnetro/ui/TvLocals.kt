/*
 * Locals the root provides for TV builds: whether the device is a TV, whether touch input is on
 * (always on a phone, on a TV only when tvTouchInput is set), and the padding TV sub-screens keep
 * from the screen edges.
 */
package app.dodo.dalnetro.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object TvLocals {
    val isTv: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
    val touchEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
}

/** The TV overscan margins (Dimens: 48dp at the sides, 27dp at the top and bottom). */
object TvInsets {
    val horizontal: Dp = Dimens.largeSize.dp
    val vertical: Dp = Dimens.smallSize.dp
}
