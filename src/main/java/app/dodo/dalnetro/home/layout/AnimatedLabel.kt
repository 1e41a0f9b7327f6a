/*
 * Builds the content lambda for an AnimatedContent label: centred, single-line, medium-weight text
 * in the style's font that shrinks to fit.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * letterSpacing acts as the minimum-size fraction, not as spacing. For example, with fontSize 17
 * and letterSpacing 0.7, the text may shrink from 17sp down to 11.9sp in 0.5sp steps.
 */
internal fun AnimatedLabel(
    color: Color,
    fontSize: Float,
    style: OrbAnimationParams,
    letterSpacing: Float
): @Composable AnimatedContentScope.(String) -> Unit = { value ->
    BasicText(
        text = value,
        style = TextStyle(
            color = color,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = style.style.fontFamily,
            textAlign = TextAlign.Center
        ),
        maxLines = 1,
        // Shrinks the text from the full size down to the given fraction of it.
        autoSize = TextAutoSize.StepBased(
            minFontSize = (letterSpacing * fontSize).sp,
            maxFontSize = fontSize.sp,
            stepSize = 0.5.sp
        )
    )
}
