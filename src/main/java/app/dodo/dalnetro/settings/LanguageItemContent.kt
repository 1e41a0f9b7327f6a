/*
 * Renders one entry of a lazy list of installed apps as a selectable card. invoke reads the app at
 * index from items and treats it as selected when the set held by selectedDelegate contains its
 * packageName. It draws a card row with the app icon or a fallback vector, the name and package
 * texts, and SettingsIcons.selectionCheck. A click runs a ToggleSetItemAction built from the
 * selection flag, the app and the same delegate.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.ui.ThemeColors

/**
 * Both fields come from the caller; selectedDelegate is read here for the selected state and is
 * also passed into each click action, so every row shares one selection set.
 */
class LanguageItemContent(
    private val items: List<InstalledApp>,
    private val selectedDelegate: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, since get throws IndexOutOfBoundsException
        // otherwise.
        val app: InstalledApp = this.items.get(index)
        // Selection is keyed by packageName, so two entries with the same packageName always
        // show the same state.
        val selected: Boolean = this.selectedDelegate.value.contains(app.packageName)
        // This one shape is used by both the clip and the border below, so both use the same
        // 12 dp corners.
        val shape = RoundedCornerShape(12.dp)
        val verticalPadding = 8.dp
        val backgroundColor = if (selected) {
            ThemeColors.getDisabledColor()
        } else {
            ThemeColors.getSecondaryColor()
        }

        // Selected entries get a border of the background color at half alpha; unselected ones
        // use the pressed color.
        val borderColor = if (selected) {
            ThemeColors.getBackgroundColor().copy(alpha = 0.5f)
        } else {
            ThemeColors.getPressedColor()
        }
        // Remembered click action, recreated when the selection or the app changes
        val onClick = remember(selected, app) { ToggleSetItemAction(selected, app, this.selectedDelegate) }
        val horizontalPadding = 16.dp

        // Outer box with bottom spacing
        Box(Modifier.padding(bottom = verticalPadding)) {
            // Row: icon, texts and selection mark
            Row(
                modifier = Modifier.fillMaxWidth().clip(shape).background(backgroundColor).border(2.dp, borderColor, shape)
                    .clickable { onClick.invoke() }.heightIn(min = 72.dp).padding(start = horizontalPadding, end = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val appIcon = app.icon
                // The fallback "apps" icon is drawn only when app.icon is null.
                if (appIcon != null) {
                    Image(appIcon, null, Modifier.size(28.dp))
                } else {
                    Icon(Icons.Filled.Apps, null, tint = ThemeColors.getTextColor())
                }
                // Weight 1 gives the text column the row width left beside the icon and the
                // check, padded by 16 and 8.
                Column(Modifier.weight(1f).padding(horizontal = horizontalPadding, vertical = verticalPadding)) {
                    // The app name is drawn at 14 in bold with the default color, then the package
                    // name at 12 with ThemeColors.getTextColor().
                    SettingsComposables.styledText(app.name, 14, FontWeight.Bold)
                    SettingsComposables.styledText(app.packageName, 12, null, ThemeColors.getTextColor())
                }
                SettingsIcons.selectionCheck(selected)
            }
        }
    }
}
