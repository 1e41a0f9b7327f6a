/*
 * Dialog parts and small helpers the settings, home and action screens share: the text buttons of
 * dialogs, the dialog itself, section titles, a plain tappable row, the check/circle icons, and
 * percent-decoding of link parameters.
 */
package app.dodo.dalnetro.geo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.ui.ThemeColors
import java.io.ByteArrayOutputStream

object GeoUtils {
    /** A dialog's text button; destructive ones are drawn in red, others in color or the accent. */
    @Composable
    @JvmStatic
    fun ToggleRow(text: String, onClick: () -> Unit, destructive: Boolean = false, color: Color = Color.Unspecified) {
        val tint = when {
            destructive -> ThemeColors.redColor
            color != Color.Unspecified -> color
            else -> ThemeColors.blueColor
        }
        TextButton(onClick = onClick) { Text(text, color = tint, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
    }

    /** The same text button under the name the action sheets use. */
    @Composable
    @JvmStatic
    fun ActionButton(text: String, onClick: () -> Unit, destructive: Boolean = false, color: Color = Color.Unspecified) =
        ToggleRow(text, onClick, destructive, color)

    /** A dialog with a title, its content and the buttons. */
    @Composable
    @JvmStatic
    fun AppDialog(
        onDismiss: () -> Unit,
        title: String,
        buttons: @Composable () -> Unit,
        dismissButton: (@Composable () -> Unit)? = null,
        content: (@Composable () -> Unit)? = null,
    ) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = buttons,
            dismissButton = dismissButton,
            title = { Text(title, color = ThemeColors.getBackgroundColor(), fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
            text = content,
            containerColor = ThemeColors.getSecondaryColor(),
        )
    }

    /** The title of a settings section. */
    @Composable
    @JvmStatic
    fun SectionTitle(text: String) {
        Text(text, modifier = Modifier.padding(bottom = 6.dp), color = ThemeColors.getBackgroundColor(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    /** A plain tappable line of text. */
    @Composable
    @JvmStatic
    fun ClickableRow(label: String, onClick: () -> Unit) {
        Text(
            label,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
            color = ThemeColors.getBackgroundColor(),
            fontSize = 15.sp,
        )
    }

    @JvmStatic fun checkIcon(): ImageVector = Icons.Rounded.Check
    @JvmStatic fun circleIcon(): ImageVector = Icons.Rounded.RadioButtonUnchecked

    /**
     * Decodes %XX escapes as UTF-8 bytes, and '+' as a space when plusAsSpace; a '%' not followed
     * by two hex digits stays as it is.
     */
    @JvmStatic
    fun percentDecode(text: String, plusAsSpace: Boolean): String {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '%' && i + 2 < text.length) {
                val hi = Character.digit(text[i + 1], 16)
                val lo = Character.digit(text[i + 2], 16)
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo)
                    i += 3
                    continue
                }
            }
            if (c == '+' && plusAsSpace) {
                out.write(' '.code)
                i++
            } else {
                val end = i + Character.charCount(text.codePointAt(i))
                out.write(text.substring(i, end).toByteArray(Charsets.UTF_8))
                i = end
            }
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }
}
