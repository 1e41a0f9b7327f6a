/*
 * Composable pieces for a home header: a display name taken from a server link, a row showing a
 * logo and title, and a confirm/dismiss dialog. hostFromLink stands alone as plain string parsing.
 * ringItem draws its border with buildGradient, which picks its colors from the item's unread
 * flag. The border and the click handler appear only when the item has a story. confirmDialog
 * hands its texts and callbacks to AppDialog.
 */
package app.dodo.dalnetro.home

import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.AppDialog
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.ui.ThemeColors
import app.subscription.LinkSettings
import app.layout.BrandingStrings

@Composable
fun ringItem(state: HomeState, item: HeaderBranding, onRingClick: () -> Unit) {
    // The item's own title wins over the state title.
    val newLine = item.title ?: state.title
    val hasStory = item.hasStory
    val shape = RoundedCornerShape(24)
    val ringLabel = BrandingStrings.localize(LanguageSettings.load(LocalContext.current).language, "ringLabel")

    val ringModifier = Modifier
        .clip(shape)
        .then(
            if (hasStory) Modifier.border(
                width = (2.5f).dp,
                brush = buildGradient(item.hasUnread),
                shape = shape
            ) else Modifier
        )
        .then(
            if (hasStory) {
                // Only rows with a story are clickable; other rows have no click handler.
                Modifier.clickable(onClickLabel = ringLabel, onClick = onRingClick)
            } else {
                Modifier
            }
        )
        .semantics {
            // The label is added to the spoken description only for clickable rows, matching the
            // click label above.
            contentDescription = if (item.hasStory) "$newLine, $ringLabel" else newLine
        }

    Row(
        modifier = ringModifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ThumbnailImage(item.logoUrl, state.avatarId, 40)

        Text(
            newLine,
            color = ThemeColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 12.dp)
        )
    }
}

// Colored ring gradient when true, a plain grey one otherwise.
fun buildGradient(compact: Boolean): Brush {
    // Callers pass hasUnread here: true gives a three-colour gradient, false gives two equal
    // greys, which draw as flat grey.
    val colors = if (compact)
        listOf(Color(0xFFFF9500), Color(0xFFFF2D55), Color(0xFFAF52DE))
    else
        listOf(Color(0xFF8E8E93), Color(0xFF8E8E93))
    // Ending at Offset.Infinite stretches the gradient diagonally across the whole bounds it is
    // drawn in.
    return Brush.linearGradient(
        colors = colors,
        start = Offset.Zero, end = Offset.Infinite
    )
}

@Composable
fun confirmDialog(
        title: String?,
        message: String?,
        confirmText: String?,
        dismissText: String?,
        exportEnabled: Boolean,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit
) {
    // A null message gives the dialog no body, and null button texts show as empty labels. Confirm
    // is disabled while exportEnabled is false.
    AppDialog(
            onDismiss = onDismiss,
            title = title,
            content = if (message == null) null else {
                {
                    Text(message,
                            color = ThemeColors.textPrimary)
                }
            },
            confirmButton = {
                TextButton(onClick = onConfirm, enabled = exportEnabled) {
                    Text(confirmText.orEmpty())
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    Text(dismissText.orEmpty())
                }
            }
    )
}
