/*
 * The page parts the notification inbox (settings/NotificationsScreenKt) is drawn with: a text at a
 * size and weight, a text button in the accent colour, and the primary action button with its icon.
 * Written from that screen's calls, in the settings kit's style.
 */
package app.dodo.dalnetro.geo

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.ui.AquaColors

/** Text at fontSize sp; lineHeightScale times the size gives the line height. */
@Composable
fun AquaText(
    text: String,
    fontSize: Int,
    fontWeight: FontWeight,
    color: Color = Color.Unspecified,
    lineHeightScale: Float? = null,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize.sp,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = if (lineHeightScale != null) (fontSize * lineHeightScale).sp else TextUnit.Unspecified,
    )
}

/** A text button in the accent colour (or the given one). */
@Composable
fun AquaTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = AquaColors.Cyan) {
    TextButton(onClick, modifier) {
        Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The page's main action: a filled button with an optional leading icon. */
@Composable
fun AquaPrimaryAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    Button(onClick, modifier, colors = ButtonDefaults.buttonColors(containerColor = AquaColors.DeepOcean, contentColor = Color.White)) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
