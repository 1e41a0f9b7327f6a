/*
 * Emits one of two Compose layouts, chosen by kind. kind 0 builds a row: a text showing a line
 * count computed from label and value, then a chevron icon. Any other kind builds a column: a
 * header icon, then the label text, then the value text.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.UiUtils
import app.dodo.dalnetro.ui.ThemeColors
import icons.GeodataIcons

class SummaryRowContent(
    val label: String,
    val kind: Int,
    val value: String,
) {

    @Composable
    operator fun invoke() {
        // Only kind 0 takes the row layout; every other value falls through to the column below.
        if (kind == 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The displayed text is the sum of both counts, not the value itself. For example,
                // counts of 2 and 3 show "5".
                val valueLines = UiUtils.countNonBlankLines(label) + UiUtils.countNonBlankLines(value)
                SettingsComposables.styledText(valueLines.toString(), 13, FontWeight.Medium, ThemeColors.getTextColor())
                Spacer(Modifier.width(4.dp))
                Icon(SettingsComposables.chevronRightIcon(), null, tint = ThemeColors.getTextColor())
            }
            return
        }

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The header icon and the label use the background color, while the value uses the
            // text color.
            Icon(GeodataIcons.headerIcon(), null, Modifier.size(34.dp), tint = ThemeColors.getBackgroundColor())
            Spacer(Modifier.height(16.dp))
            Text(label, color = ThemeColors.getBackgroundColor(), fontSize = 19.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Text(value, color = ThemeColors.getTextColor(), fontSize = 13.sp, fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center, lineHeight = 18.9.sp)
        }
    }
}
