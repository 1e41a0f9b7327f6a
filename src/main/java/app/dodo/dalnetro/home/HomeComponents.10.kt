/*
 * Builds stateless Compose pieces for the home screen: a connection card that turns the service's
 * four connection states into a status label, a color and one connect or disconnect button, a
 * confirm dialog for delete or update, a boxed title and subtitle, and a focusable row for manual
 * entry. Each one only reads the values passed in and reports taps through callbacks, so the
 * caller owns every state change. Labels come from SettingsComposables.translateText keys and most
 * colors from ThemeColors, so wording and palette changes belong there rather than here.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.UiUtils
import app.dodo.dalnetro.ui.ThemeColors

/**
 * Renders the connection card: a status header with the proxy-selector button and optional
 * version, then the selected link's name, then a full-width pill button whose color, label and
 * clickability all come from connectionState.
 */
@Composable
internal fun ConnectionStatusCard(
    homeState: HomeState,
    connectionState: CoreServiceConnection.ConnectionState,
    onOpenProxySelector: () -> Unit,
    appVersion: String,
    onToggleConnection: () -> Unit,
    selectServerFocusRequester: FocusRequester?,
) {
    val yellowColor = ThemeColors.OrangeTitle
    val greenColor = ThemeColors.DodoGreen
    val redColor = ThemeColors.InactiveText
    // The when is exhaustive over the four states, so a new state fails to compile until it gets a
    // branch here; both transitional states share the orange color.
    val statusInfo = when (connectionState) {
        CoreServiceConnection.ConnectionState.CONNECTED -> SettingsComposables.translateText("status_connected") to greenColor
        CoreServiceConnection.ConnectionState.CONNECTING -> SettingsComposables.translateText("status_connecting") to yellowColor
        CoreServiceConnection.ConnectionState.DISCONNECTING -> SettingsComposables.translateText("status_disconnecting") to yellowColor
        CoreServiceConnection.ConnectionState.DISCONNECTED -> SettingsComposables.translateText("status_disconnected") to redColor
    }
    val statusLabel = statusInfo.first
    val statusColor = statusInfo.second
    val cardShape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(ThemeColors.cardBrush())
            .border(1.dp, ThemeColors.Outline, cardShape)
            .padding(16.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HomeCards.ConnectionStatusSection(
                label = statusLabel,
                statusColor = statusColor,
                isConnected = true,
            )
            Spacer(modifier = Modifier.weight(1f))
            Column(
                horizontalAlignment = Alignment.End,
            ) {
                HomeCards.AddButton(onClick = onOpenProxySelector)
                // The version line appears only for a non-empty string and gets a "v" prefix, so
                // "1.4.2" shows as "v1.4.2".
                if (appVersion.isNotEmpty()) {
                    Text(
                        text = "v$appVersion",
                        color = ThemeColors.InactiveText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // With no link selected, the translated "please_select" placeholder shows in the inactive
        // color; a selected link whose remark is null also shows the placeholder, but in
        // TextSecondary, because the color tests the link and not the name.
        val selectedLink = homeState.selectedLink
        val selectedName = selectedLink?.remark
        Text(
            text = selectedName ?: SettingsComposables.translateText("please_select"),
            color = if (selectedLink != null) ThemeColors.TextSecondary else ThemeColors.InactiveText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // isActive marks a transition in progress, while isConnectedState counts DISCONNECTING as
        // still connected; so CONNECTING gives a dimmed blue "connect" button, and DISCONNECTING a
        // dimmed red "disconnect" button until the state reaches DISCONNECTED.
        val isActive = connectionState == CoreServiceConnection.ConnectionState.CONNECTING || connectionState == CoreServiceConnection.ConnectionState.DISCONNECTING
        val isConnectedState = connectionState == CoreServiceConnection.ConnectionState.CONNECTED || connectionState == CoreServiceConnection.ConnectionState.DISCONNECTING
        val accentColor = if (isConnectedState) {
            // The red accent picks a slightly different shade for dark and light themes; every
            // non-connected state uses the blue primary instead.
            if (ThemeColors.isDarkTheme) Color(0xFFFF453A) else Color(0xFFFF3B30)
        } else {
            ThemeColors.BluePrimary
        }
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .then(
                    if (selectServerFocusRequester != null)
                        Modifier.focusRequester(selectServerFocusRequester)
                    else Modifier
                )
                .clip(RoundedCornerShape(28.dp))
                .background(if (isActive) accentColor.copy(alpha = 0.45f) else accentColor)
                .clickable(role = Role.Button) {
                    // Taps while connecting or disconnecting are swallowed here, so
                    // onToggleConnection only fires from a settled CONNECTED or DISCONNECTED
                    // state.
                    if (!isActive) onToggleConnection()
                }
                .padding(horizontal = 20.dp),
        ) {
            // Icon and label share one tint, so the whole button content dims to 72% white
            // together with the background.
            val iconTint = if (isActive) Color.White.copy(alpha = 0.72f) else Color.White
            Icon(
                imageVector = SettingsComposables.powerIcon(),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = iconTint,
            )
            Spacer(modifier = Modifier.width(10.dp))
            val buttonLabel = if (isConnectedState) {
                SettingsComposables.translateText("disconnect")
            } else {
                SettingsComposables.translateText("connect")
            }
            Text(
                text = buttonLabel,
                color = iconTint,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Shows one dialog for two actions: isDelete only chooses the "confirm_delete" or "confirm_update"
 * body text, while the title and buttons stay the same. Cancel and outside dismissal both go to
 * onDismiss, and the Confirm button calls only onConfirm, not onDismiss.
 */
@Composable
fun ConfirmDialog(isDelete: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    GeoUtils.AppDialog(
        onDismiss = onDismiss,
        title = SettingsComposables.translateText("confirm"),
        buttons = {
            TextButton(onClick = onConfirm) {
                Text(SettingsComposables.translateText("confirm"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(SettingsComposables.translateText("cancel"))
            }
        },
        content = {
            Text(
                text = if (isDelete) SettingsComposables.translateText("confirm_delete") else SettingsComposables.translateText("confirm_update"),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = ThemeColors.TextSecondary,
                ),
            )
        },
    )
}

/**
 * Draws a full-width card-styled row with an edit icon and the translated "enter_manually" label.
 * Unlike the connection card's optional requester, focusRequester is required here and is attached
 * before clickable, so the caller can move focus straight onto this button.
 */
@Composable
fun EnterManuallyButton(onClick: () -> Unit, focusRequester: FocusRequester) {
    val shape = RoundedCornerShape(24.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .clip(shape)
            .background(ThemeColors.cardBrush())
            .border(1.dp, ThemeColors.Outline, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = UiUtils.editIcon(),
            contentDescription = null,
            tint = ThemeColors.BluePrimary,
            modifier = Modifier.size(22.dp),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = SettingsComposables.translateText("enter_manually"),
            color = ThemeColors.TextSecondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
