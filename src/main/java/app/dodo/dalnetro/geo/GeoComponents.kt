/*
 * The settings row with a trailing control and the assistant's icon, under the names the
 * settings rows (SettingsItemContent2) call them; the row is ui.SettingsRow.
 */
package app.dodo.dalnetro.geo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

object GeoComponents {
    @Composable
    fun SettingsRow(icon: ImageVector, title: String, subtitle: String?, trailing: (@Composable () -> Unit)? = null, onClick: (() -> Unit)? = null) =
        app.dodo.dalnetro.ui.SettingsRow(icon = icon, title = title, subtitle = subtitle, rightContent = trailing, onClick = onClick)

    @JvmStatic
    fun assistantIcon(): ImageVector = Icons.Rounded.SupportAgent
}
