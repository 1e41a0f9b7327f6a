/*
 * Emits one of two pieces of the assistant sheet, chosen by kind. Kind 0 draws the backdrop, and
 * its click handler is the owner AssistantController's close. Any other kind builds the sheet
 * container and runs owner, cast to a composable lambda, inside it. The expected type of owner
 * therefore depends on kind. Both branches reuse what composerImpl.L() returns unless it is the
 * empty marker or the input it was built from changed.
 */
package actions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.ui.ThemeColors

class SheetContent(
    @JvmField val kind: Int,
    @JvmField val owner: Any?,
) {
    @Composable
    fun Content(modifier: Modifier = Modifier) {
        when (kind) {
            0 -> {
                // Dimmed backdrop that closes the assistant when tapped
                // A new interaction source is created only when nothing is stored yet, so one
                // instance is reused across recompositions.
                val interactionSource = remember { MutableInteractionSource() }
                val controller = owner as AssistantController
                // A new close reference is built when the controller differs or nothing is stored,
                // so the click always targets the current controller.
                val onClose = remember(controller) { controller::close }
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.38f), RectangleShape)
                        .clickable(interactionSource, null, onClick = onClose),
                )
            }

            else -> {
                val color = ThemeColors.sheetBackground()
                // A radius of 28 goes to the first two shape values and 0 to the last two.
                val radius = 28.dp
                val sheet = modifier.fillMaxWidth()
                    .background(color, RoundedCornerShape(radius, radius, 0.dp, 0.dp))
                    .border(0.8.dp, color, RoundedCornerShape(radius, radius, 0.dp, 0.dp))
                    .navigationBarsPadding()
                val padding = 12.dp
                // The padding is 12 for every value except the second, which is 0.
                val padded = sheet.padding(start = padding, end = padding, bottom = padding)
                // Only this branch reads owner as content, so any kind other than 0 needs a
                // composable lambda as owner.
                @Suppress("UNCHECKED_CAST")
                val content = owner as @Composable () -> Unit
                // The content runs inside the container, so what it emits is placed in it.
                Box(padded) { content() }
            }
        }
    }
}
