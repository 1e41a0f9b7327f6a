/*
 * Draws a slider-style control: a knob that slides between the left and right edges, with a label
 * beside it. The knob's slide is animated from uiState.highlighted, using a 200 ms tween when
 * clipped is set and a spring otherwise. The label's padding switches on the same flag, so the
 * text keeps clear of the knob.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * knobOffset is the knob's side length. When highlighted, the shift is 6dp plus maxWidth minus
 * knobOffset minus 12dp, which leaves a 6dp gap at the right edge. For example, with maxWidth
 * 300dp and a 56dp knob, the shift is 238dp and the knob ends at 294dp. The shift is read inside
 * the offset lambda, so animation frames move the knob without recomposing.
 */
internal fun KnobLayout(
    knobOffset: Dp,
    uiState: OrbAnimationParams,
    accent: LayoutPalette
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val side = 12.dp
    val endGap = maxWidth - knobOffset - side
    val shift by animateDpAsState(
        targetValue = if (uiState.highlighted) 6.dp + endGap else 6.dp,
        animationSpec = if (uiState.clipped)
            tween(durationMillis = 200) else spring(dampingRatio = 0.78f, stiffness = 200f),
        label = "knob"
    )

    AutoSizeText(
        uiState.label,
        uiState,
        if (uiState.enabled) 17f else 15f,
        0.7f,
        accent.text.copy(alpha = 0.8f),
        Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .padding(
                start = if (uiState.highlighted) 16.dp else 16.dp + knobOffset,
                end = if (uiState.highlighted) 16.dp + knobOffset else 16.dp
            )
    )

    val cornerShape = RoundedCornerShape(if (uiState.style.isRound()) knobOffset / 2 else side)

    Box(
        Modifier
            .align(Alignment.CenterStart)
            .offset { IntOffset(shift.roundToPx(), 0) }
            .size(knobOffset)
            .clip(cornerShape)
            .background(uiState.knobColor, cornerShape),
        contentAlignment = Alignment.Center
    ) {
        // The icon is 42% of the knob side, about 23.5dp for a 56dp knob.
        KnobIcon(uiState, knobOffset * 0.42f)
    }
}
