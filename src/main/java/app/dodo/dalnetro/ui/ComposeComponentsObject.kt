/*
 * ComposeComponents.kt's components under the name ComposeComponents, as the screens call them
 * (ComposeComponents.SectionHeader(...), ComposeComponents.SwitchRow(...)).
 */
package app.dodo.dalnetro.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

object ComposeComponents {
    @Composable
    @JvmStatic
    fun TopBar(title: String, onBack: () -> Unit) = app.dodo.dalnetro.ui.TopBar(title, onBack)

    @Composable
    @JvmStatic
    fun EnabledSwitch(checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) =
        app.dodo.dalnetro.ui.EnabledSwitch(checked, enabled, onCheckedChange)

    @Composable
    @JvmStatic
    fun toggleSwitch(checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) =
        app.dodo.dalnetro.ui.EnabledSwitch(checked, enabled, onCheckedChange)

    @Composable
    @JvmStatic
    fun HomeHeaderCard(companyName: String, userName: String, driverActive: Boolean, onHome: () -> Unit, onSettings: () -> Unit, modifier: Modifier) =
        app.dodo.dalnetro.ui.HomeHeaderCard(companyName, userName, driverActive, onHome, onSettings, modifier)

    @Composable
    @JvmStatic
    fun SettingsRow(icon: ImageVector, title: String, subtitle: String? = null, onClick: (() -> Unit)? = null) =
        app.dodo.dalnetro.ui.SettingsRow(icon = icon, title = title, subtitle = subtitle, onClick = onClick)

    @Composable
    @JvmStatic
    fun ClickableRow(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) =
        app.dodo.dalnetro.ui.ClickableRow(icon, title, subtitle, onClick)

    @Composable
    @JvmStatic
    fun ActionRow(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) =
        app.dodo.dalnetro.ui.ClickableRow(icon, title, subtitle, onClick)

    @Composable
    @JvmStatic
    fun SwitchRow(icon: ImageVector, title: String, subtitle: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) =
        app.dodo.dalnetro.ui.SwitchRow(icon, title, subtitle, checked, enabled, onChange)

    @Composable
    @JvmStatic
    fun SectionHeader(title: String) = app.dodo.dalnetro.ui.SectionHeader(title)
}

/** The settings switch rows under the name the settings list uses. */
object SwitchRows {
    @Composable
    @JvmStatic
    fun SwitchRow(icon: ImageVector, title: String, subtitle: String, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) =
        app.dodo.dalnetro.ui.SwitchRow(icon, title, subtitle, checked, enabled, onCheckedChange)
}

/** Section titles of the settings list (appearance, connection, settings). */
object ThemeLabels {
    @Composable
    @JvmStatic
    fun sectionTitle(title: String) = app.dodo.dalnetro.ui.SectionHeader(title)
}
