/*
 * The header of the settings list (SettingsListContent2, its one caller): the title and the
 * subtitle under it. Tapping the title runs onHeaderAction and tapping the subtitle
 * onContentAction; compact (the list's showOnlyEssentials) leaves the subtitle out.
 */
package app.dodo.dalnetro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.ui.ThemeColors

class SheetContentLambda(
    val title: String,
    val subtitle: String,
    val onContentAction: () -> Unit,
    val onHeaderAction: () -> Unit,
    val compact: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
            Text(title, Modifier.clickable(onClick = onHeaderAction), color = ThemeColors.getBackgroundColor(),
                fontSize = 28.sp, fontWeight = FontWeight.Bold)
            if (!compact && subtitle.isNotEmpty()) {
                Text(subtitle, Modifier.clickable(onClick = onContentAction).padding(top = 4.dp),
                    color = ThemeColors.getTextColor(), fontSize = 14.sp)
            }
        }
    }
}
