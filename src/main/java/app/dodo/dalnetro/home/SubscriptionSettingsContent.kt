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
            else -> {
                // Kinds 1, 3 and 4 (the home and selection dropdowns over actions.MenuContent, the
                // save button over ActionRunner) join with the callers that build them (the TV
                // navigation rail and the actions part); their first-commit bodies stay below.
            }
        }
    }
}

/*
            // In kind 1, first is the expanded state, second a HomeScreenState and third the
            // HomeCallbacks. The last two are handed, together with expanded and 2, to MenuContent
            // as the menu body.
            1 -> {
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                val expanded = first as androidx.compose.runtime.n0_2
                if ((changed and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                val isExpanded = expanded.value as Boolean
                // elevation (0f) serves as both the x half of the packed offset and an elevation
                // argument. shadowElevation 12f is passed separately. Worked offset: 0f has raw
                // bits 0 and 8f has raw bits 0x41000000, so offset is 0x0000000041000000.
                val elevation = 0f
                // Packed offset: x in the high 32 bits, y in the low 32 bits
                val offset = (elevation.toRawBits().toLong() shl 32) or (8f.toRawBits().toLong() and 0xffffffffL)
                val containerColor = ThemeColors.getSurfaceColor()
                val shadowElevation = 12f
                // This menu uses border width 0.8f and sizes 260f and 300f through H0_2.n. The
                // selection menu uses 1f, 280f and 340f.
                val border = androidx.compose.foundation.s.a(0.8f, ThemeColors.getBorderColor())
                val sizeModifier = androidx.compose.foundation.layout.H0_2.n(baseModifier, 260f, 300f)
                val composerImpl = composer as androidx.compose.runtime.t
                // The dismiss handler is created only when L() returns emptyMarker. No input goes
                // through g, so unlike the onAction-keyed adapters of kind 0, a new expanded state
                // does not trigger a rebuild.
                composerImpl.W(-1921844785)
                var dismiss = composerImpl.L()
                if (dismiss === emptyMarker) {
                    dismiss = ActionTask(expanded, 12)
                    composerImpl.g0(dismiss)
                }
                val onDismiss = dismiss as c3.a_2
                composerImpl.p(false)
                // Receives isExpanded, onDismiss, the size modifier and the packed offset, then
                // color, both elevations and the border. The content is wrapped by k_2.d with its
                // own key and the composer.
                androidx.compose.material3.i_2.a(
                    isExpanded, onDismiss, sizeModifier, offset, null, null, null, containerColor, elevation,
                    shadowElevation, border,
                    androidx.compose.runtime.internal.k_2.d(
                        -907083334,
                        MenuContent(second as HomeScreenState, third as HomeCallbacks, expanded, 2),
                        composerImpl
                    ), composerImpl, 905973168, 48, 112
                )
                return unit
            }
            // In kind 2, first is a nullable language, second the log text and third a state whose
            // Boolean value flags a failed read. The casts on first and second run before the skip
            // check.
            }
            // In kind 3, first is an optional callback, and second and third are states that
            // ActionRunner receives along with it.
            3 -> {
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                val onSave = first as c3.e_2?
                if ((changed and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                val saveLabel = SettingsComposables.translateText("save", composer)
                val composerImpl = composer as androidx.compose.runtime.t
                // Only g(onSave) and emptyMarker decide whether a new ActionRunner is built.
                // firstState and secondState are not passed to g, so a change in either alone
                // keeps the object L() returned.
                composerImpl.W(-349323354)
                val saveChanged = composerImpl.g(onSave)
                val firstState = second as androidx.compose.runtime.n0_2
                val secondState = third as androidx.compose.runtime.n0_2
                var saveClick = composerImpl.L()
                if (saveChanged || saveClick === emptyMarker) {
                    saveClick = ActionRunner(onSave, firstState, secondState, 24)
                    composerImpl.g0(saveClick)
                }
                val onClick = saveClick as c3.a_2
                composerImpl.p(false)
                // The button receives only the translated save label and the remembered click. All
                // remaining parameters stay at the values shown.
                SettingsComposables.PrimaryButton(saveLabel, onClick, null, false, 0.0f, null, null, composerImpl, 0, 124)
                return unit
            }
            else -> {
                // Any kind outside 0 to 3 lands here, in practice 4 from the secondary
                // constructor. first is the expanded state, third the item list and second the
                // selection callback.
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                val expanded = first as androidx.compose.runtime.n0_2
                if ((changed and 3) == 2) {
                    val skipping = composer as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return unit
                    }
                }
                // isExpanded requires a Boolean value. For the offset below: 76f has raw bits
                // 0x42980000 and -64f has 0xC2800000. toLong() sign-extends that negative Int, so
                // without the mask it would set all high 32 bits; with it, offset is
                // 0x42980000C2800000.
                val isExpanded = expanded.value as Boolean
                // Packed offset: x in the high 32 bits, y in the low 32 bits
                val offset = (76f.toRawBits().toLong() shl 32) or ((-64f).toRawBits().toLong() and 0xffffffffL)
                val containerColor = ThemeColors.getSurfaceColor()
                // The same 0f is passed for both elevation arguments, where the home menu passes
                // 12f for the second.
                val elevation = 0f
                val border = androidx.compose.foundation.s.a(1f, ThemeColors.getBorderColor())
                val sizeModifier = androidx.compose.foundation.layout.H0_2.n(baseModifier, 280f, 340f)
                val composerImpl = composer as androidx.compose.runtime.t
                // The dismiss handler is created only once, like in kind 1, but as
                // StateResetAction(expanded, 8) instead of an ActionTask.
                composerImpl.W(29363048)
                var dismiss = composerImpl.L()
                if (dismiss === emptyMarker) {
                    dismiss = StateResetAction(expanded, 8)
                    composerImpl.g0(dismiss)
                }
                val onDismiss = dismiss as c3.a_2
                composerImpl.p(false)
                // MenuContent gets the items from third and onSelect from second, with final
                // argument 3, wrapped under its own key through k_2.d.
                androidx.compose.material3.i_2.a(
                    isExpanded, onDismiss, sizeModifier, offset, null, null, null, containerColor, elevation,
                    elevation, border,
                    androidx.compose.runtime.internal.k_2.d(
                        933026316,
                        MenuContent(third as List<*>?, second as c3.c_2?, expanded, 3),
                        composerImpl
                    ), composerImpl, 905973168, 48, 112
                )
                return unit
            }
*/
