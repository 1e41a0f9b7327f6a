/*
 * The app's icon getters, as the screens name them, served by the stock Material icons
 * (material-icons-extended) that draw the same symbols.
 */
package icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Launch
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MoveToInbox
import androidx.compose.material.icons.rounded.NetworkPing
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Support
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.VpnLock
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

object VectorIcons {
    @JvmStatic fun appIcon(): ImageVector = Icons.Rounded.Apps
    @JvmStatic fun shield(): ImageVector = Icons.Rounded.Shield
    @JvmStatic fun settingsIcon(): ImageVector = Icons.Rounded.Settings
    @JvmStatic fun pingIcon(): ImageVector = Icons.Rounded.NetworkPing
    @JvmStatic fun launch(): ImageVector = Icons.AutoMirrored.Rounded.Launch
    @JvmStatic fun expandIcon(): ImageVector = Icons.Rounded.ExpandMore
}

object VectorIcons2 {
    @JvmStatic fun homeIcon(): ImageVector = Icons.Rounded.Home
    @JvmStatic fun collapseIcon(): ImageVector = Icons.Rounded.ExpandLess
}

object GeodataIcons {
    @JvmStatic val sendIcon: ImageVector get() = Icons.AutoMirrored.Rounded.Send
    @JvmStatic fun supportIcon(): ImageVector = Icons.Rounded.Support
    @JvmStatic fun linkIcon(): ImageVector = Icons.Rounded.Link
    @JvmStatic fun inboxIcon(): ImageVector = Icons.Rounded.Inbox
    @JvmStatic fun headerIcon(): ImageVector = Icons.Rounded.Wifi
    @JvmStatic fun globe(): ImageVector = Icons.Rounded.Public
}

object LanguageIcons {
    @JvmStatic fun selectedInboxIcon(): ImageVector = Icons.Rounded.MoveToInbox
}

object LanSharingIcons {
    @JvmStatic fun icon(): ImageVector = Icons.Rounded.Wifi
}

object FailoverIcons {
    @JvmStatic fun icon(): ImageVector = Icons.Rounded.SwapHoriz
}

object ConnectionVectorIcons {
    @JvmStatic fun connectionIcon(): ImageVector = Icons.Rounded.Hub
}

object AppIcons {
    @JvmStatic fun deleteIcon(): ImageVector = Icons.Rounded.Delete
    @JvmStatic fun errorIcon(): ImageVector = Icons.Rounded.Error
    @JvmStatic fun killSwitchIcon(): ImageVector = Icons.Rounded.VpnLock
    @JvmStatic fun searchIcon(): ImageVector = Icons.Rounded.Search
}

object AquaIcons {
    @JvmStatic val notifications: ImageVector get() = Icons.Rounded.Notifications
}

val QrCodeScannerIcon: ImageVector get() = Icons.Rounded.QrCodeScanner
