/*
 * The key settings sheet the root lays over the home while a subscription card's more button has
 * opened it (MainActivity.selectedSubscription): first its rows (SubscriptionSettingsContent kind
 * 0: pin, settings, share as QR, delete), then what the chosen row opens
 * (MainActivity.subscriptionSheetAction): the key's QR code with its link to copy
 * (SubscriptionQrSheetContent), its settings (name and server order, saved together, over the
 * provider details read from the stored subscription: showProviderDetails, and the routing the key
 * brings: RoutingSection with its geo files and DNS, showRoutingGeo), or the
 * delete question (DeleteSubscriptionContent), which asks to disconnect first while the VPN is
 * connected. Every choice goes out through the callbacks; the activity owns the state.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.ui.ThemeColors
import app.storage.FlutterPrefs
import app.subscription.JsonValue

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SubscriptionSheet(
    item: SubscriptionItem,
    action: ServerAction?,
    connected: Boolean,
    onAction: (ServerAction) -> Unit,
    onDismiss: () -> Unit,
    onSave: (String, JsonValue) -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    val language = LanguageSettings.getCurrentOption(context).languageCode
    when (action) {
        ServerAction.SHARE_QR -> ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColors.getSecondaryColor()) {
            val copied = remember(item.id) { mutableStateOf(false) }
            SubscriptionQrSheetContent(item.qrContent.orEmpty(), context, copied, {}, language)
        }
        ServerAction.SETTINGS -> ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColors.getSecondaryColor()) {
            val nameState = rememberSaveable(item.id) { mutableStateOf(item.name) }
            val orderState = remember(item.id) { mutableStateOf(item.serverOrder) }
            var name by nameState
            var order by orderState
            // The provider details of the stored subscription (its flutter.subscriptionDataList entry):
            // the profile's rows and one summary per server link, named as the home list names them.
            val stored = remember(item.id) { FlutterPrefs(context, 0).getSubscriptions().firstOrNull { it.opt("id")?.toString() == item.id } }
            val details = remember(item.id) {
                stored?.let { json ->
                    parseProviderDetails(json, ArrayList(item.servers.map { it.link }), { link -> item.servers.firstOrNull { it.link == link }?.name.orEmpty() }, language)
                }
            }
            val routing = remember(item.id) { stored?.let { StoredHomeState.routingDetails(context, it) } }
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
                Text(SettingsComposables.translateText("subscription_settings"), color = ThemeColors.getBackgroundColor(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                ServerOrderSection(language, order) { order = it }
                Spacer(Modifier.height(16.dp))
                // The save button (SubscriptionSettingsContent kind 3) hands both values to onSave.
                SubscriptionSettingsContent({ n: Any?, o: Any? -> onSave(n as String, o as JsonValue) }, nameState, orderState, 3)()
                details?.let { showProviderDetails(language, it) }
                routing?.let {
                    HomeComponents.RoutingSection(language, it.profileName ?: "", it)
                    Spacer(Modifier.height(12.dp))
                    showRoutingGeo(language, it)
                }
            }
        }
        ServerAction.DELETE -> AlertDialog(
            onDismissRequest = onDismiss,
            text = { DeleteSubscriptionContent(0, connected)() },
            // While connected the confirm button disconnects first (DeleteConfirmLambda kind 0).
            confirmButton = {
                GeoUtils.ToggleRow(SettingsComposables.translateText(if (connected) "disconnect_and_delete" else "delete"), onDelete, true)
            },
            dismissButton = { GeoUtils.ToggleRow(SettingsComposables.translateText("cancel"), onDismiss) },
        )
        else -> ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.Transparent, dragHandle = null) {
            Column(Modifier.padding(horizontal = 12.dp).padding(bottom = 24.dp)) {
                SubscriptionSettingsContent(item, { chosen: Any? -> onAction(chosen as ServerAction) }, onDismiss, 0)()
            }
        }
    }
}
