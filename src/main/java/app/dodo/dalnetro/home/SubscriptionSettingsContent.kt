/*
 * Turns one object into one of five Compose bodies, chosen by kind. The constructor stores three
 * untyped slots and a kind, and invoke() casts those slots to the types its branch needs. In kind
 * 0, every click row wraps the single onAction callback in a SelectionAction with its own code
 * (5 pin, 6 settings, 7 share, 8 delete), which hands onAction the matching ServerAction. The two
 * dropdown kinds share an expanded state between the menu and its dismiss handler.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Text
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.ui.unit.DpOffset
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.geo.UiUtils
import app.dodo.dalnetro.home.layout.HomeCallbacks
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.settings.StateResetAction
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.dodoGlassCard
import app.diagnostics.DiagnosticStrings

/**
 * Composable content bodies selected by [kind]:
 * 0 - subscription card with its action row, 1 - home dropdown menu,
 * 2 - diagnostic log text, 3 - save button, otherwise - selection dropdown menu.
 */
class SubscriptionSettingsContent(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) {

    /**
     * Secondary form for the selection dropdown. It stores expanded in first, onSelect in second
     * and items in third, and fixes kind at 4. Since 4 matches none of the numbered branches, it
     * lands in else. The swapped order matters: the else branch reads third as List<*>? and second
     * as the callback, so mixing up the argument order fails there at the cast.
     */
    constructor(
        expanded: MutableState<Boolean>?,
        items: List<*>?,
        onSelect: ((Any?) -> Unit)?,
    ) : this(expanded, onSelect, items, 4)

    /**
     * The slots are cast with as in each branch. A slot holding the wrong type throws
     * ClassCastException at that cast. For example, kind 2 with a non-String second fails at once.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        val second = this.second
        val third = this.third
        val first = this.first
        when (kind) {
            0 -> {
                // Kind 0 requires first to be a SubscriptionItem. Its pinned flag decides the pin
                // icon and label key, and its qrContent decides whether the share row exists.
                // onAction and onCancel may be null and are passed on unchanged.
                val item = first as SubscriptionItem
                val pinned = item.pinned
                val onAction = second as ((Any?) -> Any?)?
                val onCancel = third as (() -> Unit)?
                val spacing = 10.dp
                // outerPadding (16) is used on three edges and spacing (10) on the top, so one edge
                // gets a smaller padding than the other three.
                Column(Modifier.fillMaxWidth().dodoGlassCard().padding(start = 16.dp, top = spacing, end = 16.dp, bottom = 16.dp)) {
                    // Header: centered title with the cancel action aligned to the side
                    Box(Modifier.fillMaxWidth().height(48.dp)) {
                        // The title uses the same subscription_settings key as the settings row
                        // further down, so both show the same translated text. It is padded by
                        // 72dp on both sides, and that padding applies only to the title.
                        Text(
                            SettingsComposables.translateText("subscription_settings"),
                            modifier = Modifier.align(Alignment.Center).padding(horizontal = 72.dp),
                            color = ThemeColors.getBackgroundColor(), fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                        // The cancel box is placed at the end of the header, so its position
                        // does not depend on the title's padding.
                        Box(Modifier.align(Alignment.CenterEnd)) {
                            GeoUtils.ToggleRow(SettingsComposables.translateText("cancel"), { onCancel?.invoke() })
                        }
                    }
                    // The gap after the header is 8. Every gap between the action rows below uses
                    // spacing, 10.
                    Spacer(Modifier.height(8.dp))

                    // Pin / unpin
                    // The label key follows pinned: unpin_subscription for a pinned item,
                    // pin_subscription otherwise.
                    val pinLabel = SettingsComposables.translateText(if (pinned) "unpin_subscription" else "pin_subscription")
                    // All four rows wrap the same onAction and differ only by the first argument:
                    // 5 here, 6 for settings, 7 for share and 8 for delete. A changed onAction
                    // always yields a fresh action for the row.
                    val onPin = remember(onAction) { SelectionAction(5, onAction) }
                    IconWithLabel(if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin, pinLabel, false) { onPin.invoke() }

                    // Subscription settings
                    Spacer(Modifier.height(spacing))
                    val onSettings = remember(onAction) { SelectionAction(6, onAction) }
                    IconWithLabel(Icons.Rounded.Settings, SettingsComposables.translateText("subscription_settings"), false) { onSettings.invoke() }

                    // QR sharing is offered only when the item has QR content
                    // Only null hides the share row. A non-null qrContent of any value, even an
                    // empty one, shows it.
                    if (item.qrContent != null) {
                        Spacer(Modifier.height(spacing))
                        // The share label is the only label not resolved through translateText.
                        // LanguageSettings.getCurrentOption(context).languageCode selects the language
                        // for the shareSubscriptionQR key.
                        val context = LocalContext.current
                        val shareLabel = LocalizedStrings2.translate(
                            LanguageSettings.getCurrentOption(context).languageCode,
                            "shareSubscriptionQR"
                        )
                        // Code 7 sends the share click through the same onAction as the other
                        // rows.
                        val onShare = remember(onAction) { SelectionAction(7, onAction) }
                        IconWithLabel(Icons.Rounded.QrCode, shareLabel, false) { onShare.invoke() }
                    }

                    // Delete
                    Spacer(Modifier.height(spacing))
                    // The delete row uses code 8 and is the only row passing true as
                    // IconWithLabel's third argument.
                    val onDelete = remember(onAction) { SelectionAction(8, onAction) }
                    IconWithLabel(Icons.Outlined.DeleteOutline, SettingsComposables.translateText("delete"), true) { onDelete.invoke() }
                }
            }
            // In kind 2, first is a nullable language, second the log text and third a state whose
            // Boolean value flags a failed read.
            2 -> {
                val language = first as String?
                val logText = second as String
                val loadFailed = third as MutableState<Boolean>
                // Priority order: a true failure flag wins even when logText has content.
                // Otherwise an empty logText shows the diagnostic_logs_empty entry for language.
                // Otherwise logText itself is shown. Example: flag false with logText "" gives the
                // lookup result.
                val message = if (loadFailed.value) {
                    // select receives the language plus two fixed texts, the second of which is
                    // the English one.
                    DiagnosticStrings.selectByLanguage(
                        language.orEmpty(),
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u043b\u043e\u0433\u0438. \u041f\u043e\u0432\u0442\u043e\u0440\u043d\u0430\u044f \u043f\u043e\u043f\u044b\u0442\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.",
                        "Could not read logs. Retrying automatically."
                    )
                } else if (logText.length == 0) {
                    DiagnosticStrings.getString("diagnostic_logs_empty", language.orEmpty())
                } else {
                    logText
                }
                // Text size is 12 with line height 17.4 in a monospace family. The color depends
                // only on logText. A failure message shown over non-empty logText uses the
                // background color, while any message over an empty logText uses the secondary
                // color.
                Text(
                    message,
                    color = if (logText.length == 0) ThemeColors.getTextSecondaryColor() else ThemeColors.getBackgroundColor(),
                    fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, lineHeight = 17.4.sp,
                )
            }
            // In kind 1, first is the expanded state, second a HomeScreenState and third the
            // HomeCallbacks. The last two are handed, together with expanded and 2, to MenuContent
            // as the menu body.
            1 -> {
                val expanded = first as MutableState<Boolean>
                val callbacks = third as HomeCallbacks
                // This menu uses border width 0.8f and sizes 260f and 300f. The selection menu
                // uses 1f, 280f and 340f. The dismiss handler only closes the menu.
                DropdownMenu(
                    expanded = expanded.value, onDismissRequest = { expanded.value = false },
                    modifier = Modifier.widthIn(260.dp, 300.dp), offset = DpOffset(0.dp, 8.dp),
                    containerColor = ThemeColors.getSurfaceColor(), tonalElevation = 0.dp, shadowElevation = 12.dp,
                    border = BorderStroke(0.8.dp, ThemeColors.getBorderColor()),
                ) {
                    // MenuContent kind 2: the QR, manual and clipboard entries, each handing its
                    // method to onAddAction.
                    addMethodItems(AddServerMethod.entries, { method -> callbacks.onAddAction(method as AddServerMethod) }, expanded)
                }
            }
            // In kind 3, first is an optional callback, and second and third are states that
            // ActionRunner receives along with it.
            3 -> {
                val onSave = first as ((Any?, Any?) -> Unit)?
                val firstState = second as MutableState<*>
                val secondState = third as MutableState<*>
                // The button receives only the translated save label and the click, which hands
                // both states' values to onSave.
                SettingsComposables.PrimaryButton(SettingsComposables.translateText("save"), { onSave?.invoke(firstState.value, secondState.value) })
            }
            else -> {
                // Any kind outside 0 to 3 lands here, in practice 4 from the secondary
                // constructor. first is the expanded state, third the item list and second the
                // selection callback.
                val expanded = first as MutableState<Boolean>
                // The same 0f is passed for both elevation arguments, where the home menu passes
                // 12f for the second.
                // The dismiss handler is created only once, like in kind 1, but as
                // StateResetAction(expanded, 8) instead of an ActionTask.
                val onDismiss = remember { StateResetAction(expanded, 8) } as () -> Unit
                DropdownMenu(
                    expanded = expanded.value, onDismissRequest = onDismiss,
                    modifier = Modifier.widthIn(280.dp, 340.dp), offset = DpOffset(76.dp, (-64).dp),
                    containerColor = ThemeColors.getSurfaceColor(), tonalElevation = 0.dp, shadowElevation = 0.dp,
                    border = BorderStroke(1.dp, ThemeColors.getBorderColor()),
                ) {
                    // MenuContent gets the items from third and onSelect from second.
                    addMethodItems(third as List<*>? ?: emptyList<Any?>(), second as ((Any?) -> Unit)?, expanded)
                }
            }
        }
    }
}

/**
 * The add-key menu's entries (MenuContent's list kind): one item per method in list order, with
 * the icon and label of its kind; a click closes the menu and hands the method to onSelect.
 */
@Composable
private fun addMethodItems(methods: List<*>, onSelect: ((Any?) -> Unit)?, menuState: MutableState<Boolean>) {
    for (method in methods as Iterable<AddServerMethod>) {
        val (icon, label) = when (method) {
            AddServerMethod.QR -> Icons.Rounded.QrCodeScanner to UiUtils.stringByKey("scan_qr_code")
            AddServerMethod.MANUAL -> SettingsIcons.manualEntryIcon() to UiUtils.stringByKey("enter_manually")
            AddServerMethod.CLIPBOARD -> AppUiHelpers.clipboardIcon() to UiUtils.stringByKey("clipboard")
        }
        DropdownMenuItem(
            text = { Text(label, color = ThemeColors.getBackgroundColor(), fontSize = 15.sp) },
            // DismissMenuAction closes the menu, then hands the method over.
            onClick = if (onSelect != null) DismissMenuAction(onSelect, method, menuState, 0) else ({ menuState.value = false }),
            modifier = Modifier.height(56.dp),
            leadingIcon = { Icon(icon, contentDescription = null, tint = ThemeColors.getBackgroundColor()) },
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 2.dp),
        )
    }
}
