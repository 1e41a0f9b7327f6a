/*
 * Picks the content lambda for an animated text slot by kind. Kind 0 draws bold 13sp text in the
 * secondary colour across the full width. Any other kind hands the text to LayoutText at 17 with
 * medium weight and the primary colour.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal fun TextSlot(homeStyle: HomeThemeStyle, kind: Int): @Composable AnimatedContentScope.(String) -> Unit = { text ->
    when (kind) {
        // Every kind other than 0, negatives included, falls to the else branch.
        0  -> Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = homeStyle.background.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = homeStyle.fontFamily,
            textAlign = TextAlign.Center
        )
        else -> LayoutText(text, homeStyle, 17f, FontWeight.Medium, homeStyle.background.textPrimary, 0.8f, null)
    }
}
