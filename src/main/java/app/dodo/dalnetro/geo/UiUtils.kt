/*
 * Small settings helpers: texts by key, the settings switch row with an icon, line counting for
 * the rule summaries, and the edit/copy/add icons (stock Material icons).
 */
package app.dodo.dalnetro.geo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import app.dodo.dalnetro.ui.SwitchRow

object UiUtils {
    /** The text for key in the screen's language (SettingsComposables' table). */
    @Composable
    @JvmStatic
    fun stringByKey(key: String): String = SettingsComposables.translateText(key)

    /** The settings row with an icon, title, subtitle and a switch. */
    @Composable
    @JvmStatic
    fun switchRow(icon: ImageVector, title: String, subtitle: String?, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) =
        SwitchRow(icon, title, subtitle.orEmpty(), checked, enabled, onCheckedChange)

    /** Lines holding more than whitespace, e.g. "a\n\n b\n" gives 2. */
    @JvmStatic
    fun countNonBlankLines(text: String): Int = text.lines().count { it.isNotBlank() }

    @JvmStatic fun roundedAddIcon(): ImageVector = Icons.Rounded.Add
    @JvmStatic fun editIcon(): ImageVector = Icons.Rounded.Edit
    @JvmStatic fun copyIcon(): ImageVector = Icons.Rounded.ContentCopy
    @JvmStatic fun contentCopyIcon(): ImageVector = Icons.Rounded.ContentCopy
}
