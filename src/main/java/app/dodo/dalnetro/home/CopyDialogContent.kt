/*
 * Builds three Compose bodies, each drawn inside a caller's ColumnScope. The subscription sheet
 * turns a link into a QR image, shows the link as selectable text and copies it to the clipboard.
 * It reports the copy through the caller's copied state and callback. The servers sheet puts a
 * title and a Done action above LayoutServersList, and Done only clears showSheet. The
 * error-report card maps the reporter's status to a label and drives SwitchSettingRow. All state
 * here is MutableState owned by the caller, so these functions only read it or write single values
 * into it.
 */
package app.dodo.dalnetro.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
// import app.dodo.dalnetro.geo.SwitchSettingRow
// import app.dodo.dalnetro.home.layout.LayoutActions
// import app.dodo.dalnetro.home.layout.LayoutPalette
// import app.dodo.dalnetro.home.layout.LayoutServersList
// import app.dodo.dalnetro.home.layout.LayoutState
// import app.dodo.dalnetro.home.layout.LayoutStrings
// import app.dodo.dalnetro.home.layout.LayoutText
// import app.dodo.dalnetro.home.layout.ServerListStyle
import app.dodo.dalnetro.ui.accentColor
import app.dodo.dalnetro.ui.localizedString
import app.dodo.dalnetro.ui.panelBorderColor
import app.dodo.dalnetro.ui.panelColor
import app.dodo.dalnetro.ui.primaryTextColor
import app.dodo.dalnetro.ui.rememberPressEffect
import app.dodo.dalnetro.ui.secondaryTextColor
import qrcode.createQrBitmap
// import reporting.ReportingConfig
// import reporting.ReportingState
// import reporting.ReportingText

/**
 * Renders the link as a QR code when one can be built, otherwise as a two-line notice. Below that
 * come the link in a selectable panel and a copy button. copied is read for the button label and
 * set by the copy action, but it is never reset here, so the caller decides when the label goes
 * back.
 */
@Suppress("LongParameterList")
@Composable
internal fun ColumnScope.SubscriptionQrSheetContent(
    link: String,
    context: Context,
    copied: MutableState<Boolean>,
    onLinkCopied: () -> Unit,
    language: String,
) {
    // navigationBarsPadding comes before verticalScroll so the whole scroll area stays clear of
    // the navigation bar. The 24dp padding comes after it, so that inset scrolls with the content.
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            localizedString(language, "subscriptionQRTitle"),
            color = primaryTextColor(),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))
        // Keyed on link, so the bitmap is built once per link rather than on each recomposition.
        // The limit counts UTF-8 bytes, not characters: a 1,200-character link made of two-byte
        // characters is 2,400 bytes and goes straight to null.
        val qrBitmap = remember(link) {
            // Links too long to fit in a QR code get no code.
            if (link.toByteArray(Charsets.UTF_8).size > 2331) {
                null
            } else {
                // runCatching catches any exception from the encoder or the conversion and turns
                // it into null, so both failure kinds end in the same unavailable notice below.
                // The bitmap is 720 by 720 pixels and is drawn at 240dp.
                runCatching { createQrBitmap(720, 720, link).asImageBitmap() }.getOrNull()
            }
        }
        if (qrBitmap != null) {
            // The white box with 12dp padding keeps a white margin around the code, whatever
            // panelColor() or the theme supplies elsewhere.
            Box(
                modifier = Modifier.background(Color.White).padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = qrBitmap,
                    contentDescription = localizedString(language, "subscriptionQRAccessibilityLabel"),
                    modifier = Modifier.size(240.dp),
                )
            }
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    localizedString(language, "subscriptionQRUnavailableTitle"),
                    color = primaryTextColor(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    localizedString(language, "subscriptionQRUnavailableBody"),
                    color = secondaryTextColor(),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            localizedString(language, "subscriptionQRHint"),
            color = secondaryTextColor(),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // clip comes before background so the panel fill takes the 16dp rounded corners. The
        // border uses the same shape so its outline matches the fill.
        Column(
            modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(panelColor())
                .border(0.8.dp, panelBorderColor(), RoundedCornerShape(16.dp))
                .padding(14.dp),
        ) {
            Text(
                localizedString(language, "subscriptionLink"),
                color = primaryTextColor(),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            // SelectionContainer lets the user select and copy the link text by hand, separately
            // from the copy button.
            SelectionContainer {
                Text(link, color = secondaryTextColor())
            }
        }
        Spacer(Modifier.height(12.dp))
        // The same interactionSource goes to the Button and to the press modifier, so presses on
        // the button drive the press effect.
        val (interactionSource, pressModifier) = rememberPressEffect(RoundedCornerShape(12.dp))
        // The lambda is rebuilt only when one of the four keys changes, so Button keeps the same
        // onClick between recompositions.
        val onCopy = remember(context, link, copied, onLinkCopied) {
            {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // getSystemService can return null, and then ?. skips setting the clip while the
                // next two lines still run. The label "subscription" only describes the clip; the
                // pasted text is link.
                clipboard?.setPrimaryClip(ClipData.newPlainText("subscription", link))
                copied.value = true
                onLinkCopied()
            }
        }
        Button(
            onClick = onCopy,
            modifier = pressModifier,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(2.dp, accentColor()),
            interactionSource = interactionSource,
        ) {
            // The label flips to the copied text once copied.value is true and stays that way
            // until the caller resets it.
            Text(localizedString(language, if (copied.value) "subscriptionLinkCopied" else "copySubscriptionLink"))
        }
    }
}

// The servers sheet and the error-report card: LayoutServersList and the reporting.* classes are
// in no file.
/*
/**
 * Bottom-sheet body for the server list: a header row with a title and a Done action, then
 * LayoutServersList with the given palette, state and actions. palette colors the text, while
 * actionPalette only supplies the Done accent.
 */
@Suppress("LongParameterList")
@Composable
internal fun ColumnScope.ServersDialogContent(
    palette: LayoutPalette,
    layoutState: LayoutState,
    actions: LayoutActions,
    actionPalette: LayoutPalette,
    showSheet: MutableState<Boolean>,
) {
    val language = layoutState.language
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title takes weight 1f, so it fills the row and pushes Done to the trailing edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            LayoutText(
                LayoutStrings.text(language, "layoutServersTab"),
                palette,
                20.sp,
                FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Done only sets showSheet to false; closing the sheet is left to whatever observes
            // that state.
            val onDone = remember { { showSheet.value = false } }
            // Modifier order matters here. Clipping to a circle before clickable keeps the ripple
            // inside the circle, and padding after clickable makes the padding part of the touch
            // target.
            LayoutText(
                LayoutStrings.text(language, "done"),
                palette,
                16.sp,
                FontWeight.SemiBold,
                actionPalette.accent,
                Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onDone)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        LayoutServersList(palette, layoutState, actions, ServerListStyle(T0.u.i))
    }
}

/**
 * Card content for the error-report setting. It turns the reporter's status into a label, works
 * out whether the switch may be used, and hands both to SwitchSettingRow. Toggling never edits
 * reportingState; it only writes the requested value to pendingChange.
 */
@Suppress("LongParameterList")
@Composable
internal fun ColumnScope.ErrorReportsCardContent(
    language: String,
    config: ReportingConfig,
    reportingState: MutableState<ReportingState>,
    changeInProgress: MutableState<Boolean>,
    pendingChange: MutableState<Boolean?>,
) {
    // The title and each status label come from ReportingText.pick, which receives the language
    // and two alternative strings. The second string of each pair is the English text.
    val title = ReportingText.pick(
        language,
        "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u043e\u0442\u0447\u0451\u0442\u044b \u043e\u0431 \u043e\u0448\u0438\u0431\u043a\u0430\u0445",
        "Automatic error reports",
    )
    // Matching is on the enum ordinal, so the labels follow the declaration order of the status
    // constants. Moving or inserting a constant shifts every label after it, and any ordinal past
    // 9 reaches the else branch and throws.
    val status = when (reportingState.value.status.ordinal) {
        0 -> ReportingText.pick(language, "\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430", "Off")
        1 -> ReportingText.pick(
            language,
            "\u0421\u0435\u0440\u0432\u0435\u0440 Android \u0435\u0449\u0451 \u043d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0451\u043d",
            "Android reporting is not configured",
        )
        2 -> ReportingText.pick(
            language,
            "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0434\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0438\u2026",
            "Registering diagnostics\u2026",
        )
        3 -> ReportingText.pick(language, "\u0412\u043a\u043b\u044e\u0447\u0435\u043d\u0430", "On")
        4 -> ReportingText.pick(
            language,
            "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0442\u0447\u0451\u0442\u043e\u0432\u2026",
            "Sending reports\u2026",
        )
        5 -> ReportingText.pick(
            language,
            "\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u0441\u0435\u0442\u0438 \u0438\u043b\u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0439 \u043f\u043e\u043f\u044b\u0442\u043a\u0438",
            "Waiting for network or retry",
        )
        6 -> ReportingText.pick(
            language,
            "\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u043e\u0436\u0438\u0434\u0430\u0435\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u0441\u0435\u0440\u0432\u0435\u0440\u0430",
            "Waiting for server deletion acknowledgement",
        )
        7 -> ReportingText.pick(
            language,
            "\u0417\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u043e\u0435 \u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e. \u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430",
            "Protected storage unavailable. Reporting is stopped",
        )
        8 -> ReportingText.pick(
            language,
            "\u0421\u0435\u0440\u0432\u0435\u0440 \u043e\u0442\u043a\u043b\u043e\u043d\u0438\u043b \u0434\u043e\u0441\u0442\u0443\u043f. \u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430",
            "Server denied access. Reporting is stopped",
        )
        9 -> ReportingText.pick(
            language,
            "\u0421\u0435\u0440\u0432\u0435\u0440 \u043e\u0442\u043a\u043b\u043e\u043d\u0438\u043b \u043e\u0442\u0447\u0451\u0442. \u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430",
            "Server rejected the report. Reporting is stopped",
        )
        else -> throw NoWhenBranchMatchedException()
    }
    // The switch shows reportingState.enabled rather than pendingChange, so a requested change
    // appears only after reportingState itself is updated.
    val checked = reportingState.value.enabled
    // The switch is locked while a change is running or the reporter is busy.
    val enabled = config.canToggle && !changeInProgress.value && !reportingState.value.busy
    // Remembered with no keys, so the same lambda is reused on every recomposition. It stores
    // whichever Boolean the switch requests, true or false, in pendingChange.
    val onToggle = remember { { requested: Boolean -> pendingChange.value = requested } }
    SwitchSettingRow(title, status, checked, enabled, onCheckedChange = onToggle)
}
*/
