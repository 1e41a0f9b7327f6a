/*
 * Settings rows with an icon and the icons the settings and home screens take from here, served by
 * the stock Material icons, plus the grouped number format of the geodata counts.
 */
package app.dodo.dalnetro.geo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.AltRoute
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.ui.ThemeColors
import java.text.NumberFormat
import java.util.Locale

object SettingsIcons {
    /** A title with its value under it; tappable (with a chevron) when onClick is set. */
    @Composable
    @JvmStatic
    fun infoRow(title: String, subtitle: String?, onClick: (() -> Unit)?) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .heightIn(min = 56.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = ThemeColors.getBackgroundColor(), fontSize = 15.sp)
                if (!subtitle.isNullOrEmpty()) Text(subtitle, color = ThemeColors.getTextColor(), fontSize = 13.sp)
            }
            if (onClick != null) Icon(trailingIcon(), null, Modifier.size(16.dp), tint = ThemeColors.getTextColor())
        }
    }

    /** The same row whose tap hands its value (the subtitle) to onClick, as the LAN page's rows do. */
    @Composable
    @JvmStatic
    fun infoRow(title: String, subtitle: String, onClick: (String) -> Unit) {
        val click: () -> Unit = { onClick(subtitle) }
        infoRow(title, subtitle, click)
    }

    /** A check mark while selected, nothing otherwise. */
    @Composable
    @JvmStatic
    fun selectionCheck(selected: Boolean) {
        if (selected) Icon(Icons.Rounded.Check, null, Modifier.size(20.dp), tint = ThemeColors.blueColor)
    }

    /** A filled check when on, an empty circle when off. */
    @Composable
    @JvmStatic
    fun stateIcon(checked: Boolean) {
        Icon(
            if (checked) checkedIcon() else Icons.Rounded.RadioButtonUnchecked, null, Modifier.size(20.dp),
            tint = if (checked) ThemeColors.blueColor else ThemeColors.getTextColor(),
        )
    }

    /** A count with the locale's digit grouping, e.g. 12345 in "en" gives "12,345". */
    @JvmStatic
    fun formatLargeNumber(value: Number, locale: Locale): String = NumberFormat.getIntegerInstance(locale).format(value)

    @JvmStatic fun trailingIcon(): ImageVector = SettingsComposables.chevronRightIcon()
    @JvmStatic fun manualEntryIcon(): ImageVector = Icons.Rounded.Keyboard
    @JvmStatic fun blockIcon(): ImageVector = Icons.Rounded.Block
    @JvmStatic fun routingIcon(): ImageVector = Icons.AutoMirrored.Rounded.AltRoute
    @JvmStatic fun checkedIcon(): ImageVector = Icons.Rounded.CheckCircle
    @JvmStatic fun Location(): ImageVector = Icons.Rounded.LocationOn
}
