/*
 * Renders the diagnostic-logs settings screen as a composable body that receives padding, a
 * composer and a flag word. It stacks a header, a recording-status row with a switch, copy and
 * clear buttons with a confirmation dialog, a live/paused indicator with a pause or resume action,
 * a box holding either a busy placeholder or the selectable log text, and a privacy hint. Every
 * container is emitted through the same fixed sequence of node calls. State comes from the
 * MutableState fields passed in, and the callbacks that close over them are built once and reused
 * until the inputs they were compared against change.
 */
package app.dodo.dalnetro.settings

import actions.ActionRunner
import actions.MessageComposable
import android.content.Context
import androidx.compose.foundation.layout.FillElement
import androidx.compose.material3.Q1_2
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.DialogComposables
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.UiIcons
import app.dodo.dalnetro.home.SubscriptionSettingsContent
import app.dodo.dalnetro.ui.ComposeComponents
import app.dodo.dalnetro.ui.LocalizedStrings
import app.dodo.dalnetro.ui.ThemeColors
import app.layout.SubscriptionLambda
import clipboard.CopyLogsAction
import composehelpers.ComposeHelpers
import app.diagnostics.DiagnosticLogger
import app.diagnostics.DiagnosticStrings
import iconpath.IconPathBuilder
import shapes.CommonShapes
import shapes.CornerShape

/**
 * Holds what the screen reads and changes: the language code handed to every string lookup, the
 * back callback, the DiagnosticLogger given to the toggle, copy and clear actions, the recording
 * callback, and MutableState flags that are both read here and passed to actions. logsText is a
 * fixed String, so within one instance the copy button, the clear button and the log box always
 * see the same text.
 */
class DiagnosticLogsContent(
    @JvmField val language: String,
    @JvmField val onBack: () -> Unit,
    @JvmField val controller: DiagnosticLogger,
    @JvmField val onToggleRecording: (Boolean) -> Unit,
    @JvmField val isRecording: MutableState<Boolean>,
    @JvmField val isBusy: MutableState<Boolean>,
    @JvmField val isExporting: MutableState<Boolean>,
    @JvmField val logsText: String,
    @JvmField val context: Context,
    @JvmField val showClearDialog: MutableState<Boolean>,
    @JvmField val showConsentDialog: MutableState<Boolean>,
    @JvmField val selectedLogText: MutableState<String?>,
    @JvmField val isLiveLogging: MutableState<Boolean>
) : kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.D_2, androidx.compose.runtime.m_2, Int, Unit> {
    /**
     * Runs one pass of the screen; innerPadding is used only by ClearLogsDialogComposable inside
     * the clear dialog, and i carries flag bits that decide whether the whole body is skipped.
     */
    override fun invoke(innerPadding: androidx.compose.foundation.layout.D_2, it: androidx.compose.runtime.m_2, i: Int) {
        // Passed only to the status text and the privacy hint; the other styledText calls pass
        // null in that position.
        val lineHeightScale: Float? = 1.35f
        var dirty = i
        // When i has neither the 2 nor the 4 bit, the padding's flag is worked out here: 4 if
        // g(innerPadding) returns true, otherwise 2, added to dirty.
        if ((i and 6) == 0) {
            dirty = i or if ((it as androidx.compose.runtime.t).g(innerPadding)) 4 else 2
        }
        // 0x13 is 19, so the body is skipped only when dirty has bits 2 and 16 but not 1, and B()
        // is also true. For i = 16 with g false, dirty is 18 and B() decides; with g true, dirty
        // is 20, 20 and 19 gives 16, and the body always runs.
        if ((dirty and 0x13) == 18 && (it as androidx.compose.runtime.t).B()) {
            it.R()
        } else {
            // Header with title, subtitle and back action
            val fillWidth: FillElement = androidx.compose.foundation.layout.H0_2.a
            // The same cardModifier call with 0f and 7 is repeated for the status row and the log
            // box, giving the three cards matching styling.
            val headerModifier = SettingsComposables.cardModifier(fillWidth, 0.0f, 7)
            val topStart = androidx.compose.ui.c_2.c
            val headerPolicy = androidx.compose.foundation.layout.q.d(topStart, false)
            val composerImpl = it as androidx.compose.runtime.t
            // The hash, locals and materialized modifier are read before the node begins because
            // they are written into it right after.
            val headerHash = composerImpl.P
            val headerLocals = composerImpl.m()
            val headerMaterialized = androidx.compose.ui.a_2.c(it, headerModifier)
            val constructor = androidx.compose.ui.node.m_2.b
            // Every container below follows this order: Z(), then l(constructor) when O is set or
            // j0() otherwise, then measure policy, locals, key hash and modifier, and finally a
            // p(true) after its children.
            composerImpl.Z()
            if (composerImpl.O) {
                composerImpl.l(constructor)
            } else {
                composerImpl.j0()
            }
            val setMeasurePolicy = androidx.compose.ui.node.m_2.f
            androidx.compose.runtime.b_2.w(it, setMeasurePolicy, headerPolicy)
            val setLocals = androidx.compose.ui.node.m_2.e
            androidx.compose.runtime.b_2.w(it, setLocals, headerLocals)
            val setKeyHash = androidx.compose.ui.node.m_2.g
            // updateCompositeKeyHash runs only when O is set or L() returns something other than
            // headerHash, so an unchanged hash skips the call.
            if (composerImpl.O || composerImpl.L() != headerHash) {
                ComposeHelpers.updateCompositeKeyHash(headerHash, composerImpl, headerHash, setKeyHash)
            }
            val setModifier = androidx.compose.ui.node.m_2.d
            androidx.compose.runtime.b_2.w(it, setModifier, headerMaterialized)
            // Both texts go through DiagnosticStrings.pick with a Russian and an English variant
            // chosen by language; onBack becomes the back action, and the slot content comes from
            // SettingsHeaderSlots.
            SettingsComposables.sectionHeader(
                DiagnosticStrings.pick(language, "Отправка диагностики", "Diagnostic reporting"),
                DiagnosticStrings.pick(
                    language,
                    "Согласие, статус отправки и удаление отчётов",
                    "Consent, delivery status and report deletion"
                ), null, null, null, 0L, 0L, null, false, SettingsHeaderSlots.headerStart,
                SettingsHeaderSlots.headerEnd, null, onBack, it, 805306368, 6, 2556
            )
            // Closes the header container opened above; every p(true) here pairs with one
            // container's Z() sequence.
            composerImpl.p(true)
            // largeGap is used after the header, after the status row and after the live row, so
            // the three sections share one spacing.
            val largeGap = 12f
            val modifierCompanion = androidx.compose.ui.q.a
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.c(modifierCompanion, largeGap))

            // Recording status row with the recording switch
            val statusRowModifier = SettingsComposables.cardModifier(fillWidth, 0.0f, 7)
            // centerVertically is reused by the live row, so the dot, texts and switch in both
            // rows line up the same way.
            val centerVertically = androidx.compose.ui.c_2.o
            val start = androidx.compose.foundation.layout.j_2.a
            val statusRowPolicy = androidx.compose.foundation.layout.C0_2.a(start, centerVertically, it, 48)
            // innerComposer is the same it object cast again, so its P, O and L() match
            // composerImpl's.
            val innerComposer = it as androidx.compose.runtime.t
            val statusRowHash = innerComposer.P
            val statusRowLocals = composerImpl.m()
            val statusRowMaterialized = androidx.compose.ui.a_2.c(it, statusRowModifier)
            composerImpl.Z()
            if (composerImpl.O) {
                composerImpl.l(constructor)
            } else {
                composerImpl.j0()
            }
            androidx.compose.runtime.b_2.w(it, setMeasurePolicy, statusRowPolicy)
            androidx.compose.runtime.b_2.w(it, setLocals, statusRowLocals)
            if (innerComposer.O || innerComposer.L() != statusRowHash) {
                ComposeHelpers.updateCompositeKeyHash(statusRowHash, innerComposer, statusRowHash, setKeyHash)
            }
            androidx.compose.runtime.b_2.w(it, setModifier, statusRowMaterialized)
            val mediumGap = 10f
            // The status dot is 10 units, the same value used for the gap after it and between the
            // two buttons.
            val dotModifier = androidx.compose.foundation.layout.H0_2.i(modifierCompanion, mediumGap)
            val recordingState = isRecording
            // Blue while recording, the normal text color otherwise; the live-row dot uses the
            // same two colors.
            val dotColor = if (recordingState.value) ThemeColors.blueColor else ThemeColors.getTextColor()
            val circle: CornerShape = CommonShapes.circle
            androidx.compose.foundation.layout.q.a(androidx.compose.foundation.s.g(dotModifier, dotColor, circle), it, 0)
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.m(modifierCompanion, mediumGap))
            val rowScope = androidx.compose.foundation.layout.G0_2.a
            // Built the same way as the copy and clear button modifiers and the live-row spacer,
            // all with 1.0f and true.
            val textColumnModifier = rowScope.a(modifierCompanion, 1.0f, true)
            val textColumnPolicy = androidx.compose.foundation.layout.A_2.a(
                androidx.compose.foundation.layout.j_2.c,
                androidx.compose.ui.c_2.q, it, 0
            )
            val textColumnHash = innerComposer.P
            val textColumnLocals = composerImpl.m()
            val textColumnMaterialized = androidx.compose.ui.a_2.c(it, textColumnModifier)
            composerImpl.Z()
            if (composerImpl.O) {
                composerImpl.l(constructor)
            } else {
                composerImpl.j0()
            }
            androidx.compose.runtime.b_2.w(it, setMeasurePolicy, textColumnPolicy)
            androidx.compose.runtime.b_2.w(it, setLocals, textColumnLocals)
            if (innerComposer.O || innerComposer.L() != textColumnHash) {
                ComposeHelpers.updateCompositeKeyHash(textColumnHash, innerComposer, textColumnHash, setKeyHash)
            }
            androidx.compose.runtime.b_2.w(it, setModifier, textColumnMaterialized)
            // Title comes from DiagnosticStrings.getString by key, unlike the status line, which
            // picks between two literal variants.
            SettingsComposables.styledText(
                DiagnosticStrings.getString("diagnostic_logs_title", language), 15,
                androidx.compose.ui.text.font.v_2.l, 0L, null, null, null, 0, null, it, 432, 504
            )
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.c(modifierCompanion, 4f))
            // The hint changes with recording: while on it says new entries appear automatically,
            // while off it asks the user to enable recording and reproduce the problem.
            val statusText = if (recordingState.value) DiagnosticStrings.pick(
                language,
                "Запись включена. Новые записи появляются автоматически.",
                "Recording is on. New logs appear automatically."
            ) else DiagnosticStrings.pick(
                language,
                "Включите запись здесь, затем повторите ошибку.",
                "Enable recording here, then reproduce the problem."
            )
            val normalWeight = androidx.compose.ui.text.font.v_2.k
            SettingsComposables.styledText(
                statusText, 13, normalWeight, ThemeColors.getTextColor(), lineHeightScale,
                null, null, 0, null, it, 25008, 480
            )
            composerImpl.p(true)
            val smallGap = 8f
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.m(modifierCompanion, smallGap))
            // recordingOn is read once here and passed to the switch as its checked value.
            val recordingOn = recordingState.value
            val busyState: State<Boolean> = isBusy
            // The switch is enabled only when neither busy nor exporting holds; for example busy
            // false and exporting true gives false.
            val toggleEnabled = !busyState.value && !isExporting.value
            composerImpl.W(-1275786548)
            val logger = controller
            val loggerChanged = composerImpl.i(logger)
            val messageCallback = onToggleRecording
            // Kotlin's or evaluates all three checks on every pass, unlike ||; any true result, or
            // an empty marker from L(), builds a new SubscriptionLambda holding recordingState,
            // the logger, the callback and language.
            val toggleInvalid = loggerChanged or composerImpl.g(messageCallback) or composerImpl.g(language)
            var toggleAction = composerImpl.L()
            val empty = androidx.compose.runtime.l_2.a
            if (toggleInvalid || toggleAction === empty) {
                toggleAction = SubscriptionLambda(recordingState, logger, messageCallback, language)
                // The fresh lambda is passed to g0; when nothing changed, the object read from L()
                // is reused instead.
                composerImpl.g0(toggleAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onToggle = toggleAction as (Boolean) -> Unit
            composerImpl.p(false)
            // The switch gets the cached onToggle, so a tap runs SubscriptionLambda with the
            // recording state, logger, callback and language it was built with.
            ComposeComponents.toggleSwitch(recordingOn, toggleEnabled, onToggle, it, 0, 0)
            composerImpl.p(true)
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.c(modifierCompanion, largeGap))

            // Copy and clear buttons
            val buttonRowPolicy = androidx.compose.foundation.layout.C0_2.a(start, androidx.compose.ui.c_2.n, it, 0)
            val buttonRowHash = innerComposer.P
            val buttonRowLocals = composerImpl.m()
            // liveRecording aliases the recording state so the live row can combine it with
            // isLiveLogging.
            val liveRecording: State<Boolean> = recordingState
            val buttonRowMaterialized = androidx.compose.ui.a_2.c(it, fillWidth)
            composerImpl.Z()
            if (composerImpl.O) {
                composerImpl.l(constructor)
            } else {
                composerImpl.j0()
            }
            androidx.compose.runtime.b_2.w(it, setMeasurePolicy, buttonRowPolicy)
            androidx.compose.runtime.b_2.w(it, setLocals, buttonRowLocals)
            if (innerComposer.O || innerComposer.L() != buttonRowHash) {
                ComposeHelpers.updateCompositeKeyHash(buttonRowHash, innerComposer, buttonRowHash, setKeyHash)
            }
            androidx.compose.runtime.b_2.w(it, setModifier, buttonRowMaterialized)
            val copyLabel = DiagnosticStrings.getString("diagnostic_logs_copy", language)
            val copyModifier = rowScope.a(modifierCompanion, 1.0f, true)
            val logs = logsText
            val logsLength = logs.length
            val exportingState = isExporting
            val copyEnabled: Boolean
            // Copy is enabled only when there is text and no export is running; an empty logsText
            // gives length 0 and disables it even when not exporting.
            if (logsLength > 0 && !exportingState.value) {
                copyEnabled = true
            } else {
                copyEnabled = false
            }
            val copyIcon = UiIcons.getContentCopyIcon()
            composerImpl.W(-1275764170)
            val copyLogger = controller
            val copyLoggerChanged = composerImpl.i(copyLogger)
            val appContext = context
            // The copy action's cache also compares the context, so a different Context yields a
            // new CopyLogsAction.
            val contextChanged = copyLoggerChanged or composerImpl.i(appContext)
            val copyCallback = onToggleRecording
            val copyInvalid = contextChanged or composerImpl.g(copyCallback) or composerImpl.g(language)
            var copyAction = composerImpl.L()
            if (copyInvalid || copyAction === empty) {
                // CopyLogsAction gets exportingState and onToggleRecording as its callback, along
                // with the logger, context and language.
                copyAction = CopyLogsAction(copyLogger, appContext, exportingState, copyCallback, language)
                composerImpl.g0(copyAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onCopy = copyAction as () -> Unit
            composerImpl.p(false)
            // The copy button takes the weighted modifier, so it shares the row width with the
            // clear button.
            SettingsComposables.actionButton(copyLabel, onCopy, copyModifier, copyEnabled, copyIcon, it, 0, 32)
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.m(modifierCompanion, mediumGap))
            val clearLabel = DiagnosticStrings.getString("diagnostic_logs_clear", language)
            val clearModifier = rowScope.a(modifierCompanion, 1.0f, true)
            // Same rule as copy: non-empty logs and no export; isBusy does not affect either
            // button.
            val clearEnabled = logs.length > 0 && !exportingState.value
            // The icon is built only while cachedIcon13 is null; after the first build every later
            // pass reuses the stored object.
            var deleteSweepIcon = AppUiHelpers.cachedIcon13
            if (deleteSweepIcon == null) {
                // Builds and caches the "Outlined.DeleteSweep" vector icon
                val iconBuilder = androidx.compose.ui.graphics.vector.e_2("Outlined.DeleteSweep", false)
                val defaultFillType = androidx.compose.ui.graphics.vector.E_2.a
                val black = androidx.compose.ui.graphics.t.b
                val fill = androidx.compose.ui.graphics.W_2(black)
                val path = IconPathBuilder(29)
                // The first three subpaths are 2-unit-high bars starting at x 15, with lengths 4,
                // 7 and 6 at y 16, 8 and 12.
                path.moveTo(15.0f, 16.0f)
                path.horizontalLineToRelative(4.0f)
                path.verticalLineToRelative(2.0f)
                path.horizontalLineToRelative(-4.0f)
                path.close()
                path.moveTo(15.0f, 8.0f)
                path.horizontalLineToRelative(7.0f)
                path.verticalLineToRelative(2.0f)
                path.horizontalLineToRelative(-7.0f)
                path.close()
                path.moveTo(15.0f, 12.0f)
                path.horizontalLineToRelative(6.0f)
                path.verticalLineToRelative(2.0f)
                path.horizontalLineToRelative(-6.0f)
                path.close()
                // A shape from x 3 to 13 and y 8 to 18, with curved lower corners of 2 units each.
                path.moveTo(3.0f, 18.0f)
                path.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                path.horizontalLineToRelative(6.0f)
                path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                path.lineTo(13.0f, 8.0f)
                path.lineTo(3.0f, 8.0f)
                path.verticalLineToRelative(10.0f)
                path.close()
                // An inner rectangle from x 5 to 11 and y 10 to 18 inside the previous shape.
                path.moveTo(5.0f, 10.0f)
                path.horizontalLineToRelative(6.0f)
                path.verticalLineToRelative(8.0f)
                path.lineTo(5.0f, 18.0f)
                path.verticalLineToRelative(-8.0f)
                path.close()
                // The top outline spans x 2 to 14 between y 4 and 7, narrowing to x 6 to 10 at y
                // 4.
                path.moveTo(10.0f, 4.0f)
                path.lineTo(6.0f, 4.0f)
                path.lineTo(5.0f, 5.0f)
                path.lineTo(2.0f, 5.0f)
                path.verticalLineToRelative(2.0f)
                path.horizontalLineToRelative(12.0f)
                path.lineTo(14.0f, 5.0f)
                path.horizontalLineToRelative(-3.0f)
                path.close()
                // All path nodes go into the builder with a black fill before b() produces the
                // icon.
                androidx.compose.ui.graphics.vector.e_2.a(iconBuilder, path.nodes, 0, fill)
                deleteSweepIcon = iconBuilder.b()
                // Storing the result here is what lets later passes skip the path building above.
                AppUiHelpers.cachedIcon13 = deleteSweepIcon
            }
            composerImpl.W(-1275745211)
            // No inputs are compared for this action, so once stored, the same ActionRunner is
            // reused for as long as L() keeps returning it.
            var openClearDialog = composerImpl.L()
            val clearDialogState = showClearDialog
            if (openClearDialog === empty) {
                // The runner holds clearDialogState and the code 25, which differs from the
                // dismiss and live-toggle runners below.
                openClearDialog = ActionRunner(clearDialogState, 25)
                composerImpl.g0(openClearDialog)
            }
            @Suppress("UNCHECKED_CAST")
            val onClear = openClearDialog as () -> Unit
            composerImpl.p(false)
            // The clear button passes 48 where the copy button passes 0, and uses the cached icon.
            SettingsComposables.actionButton(clearLabel, onClear, clearModifier, clearEnabled, deleteSweepIcon, it, 48, 32)
            composerImpl.p(true)
            // The W call before the if and the p(false) after it are paired on both paths, whether
            // or not the dialog is shown.
            composerImpl.W(-650714588)
            // The dialog is emitted only while showClearDialog holds true; the clear button's
            // runner works on the same state.
            if (clearDialogState.value) {
                val clearTitle = LocalizedStrings.translate(language, "diagnosticLogsClearTitle")
                composerImpl.W(-650712345)
                var dismissClearDialog = composerImpl.L()
                if (dismissClearDialog === empty) {
                    // The dismiss runner holds the same dialog state with code 26 and, like the
                    // open runner, is built only when L() returns the empty marker.
                    dismissClearDialog = ActionRunner(clearDialogState, 26)
                    composerImpl.g0(dismissClearDialog)
                }
                @Suppress("UNCHECKED_CAST")
                val onDismiss = dismissClearDialog as () -> Unit
                composerImpl.p(false)
                // The dialog gets three composable lambdas with fixed keys:
                // ClearLogsDialogComposable with the logger, padding and all dialog-related
                // states; SettingsContent with the dialog state; and MessageComposable with
                // language.
                DialogComposables.alertDialog(
                    onDismiss, clearTitle,
                    androidx.compose.runtime.internal.k_2.d(
                        1908055604,
                        ClearLogsDialogComposable(
                            controller, innerPadding, showClearDialog, isExporting,
                            showConsentDialog, selectedLogText, onToggleRecording, language
                        ), it
                    ),
                    androidx.compose.runtime.internal.k_2.d(
                        -1223330507, SettingsContent(language, clearDialogState, 1, false), it
                    ),
                    androidx.compose.runtime.internal.k_2.d(-59749322, MessageComposable(language, 13), it),
                    null, false, it, 28038, 96
                )
            }
            // Closes the group opened before the dialog check, matching the W(-650714588) call.
            composerImpl.p(false)
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.c(modifierCompanion, smallGap))

            // Live / paused indicator with pause and resume action
            val liveRowPolicy = androidx.compose.foundation.layout.C0_2.a(start, centerVertically, it, 48)
            val liveRowHash = innerComposer.P
            val liveRowLocals = composerImpl.m()
            val liveRowMaterialized = androidx.compose.ui.a_2.c(it, fillWidth)
            composerImpl.Z()
            if (composerImpl.O) {
                composerImpl.l(constructor)
            } else {
                composerImpl.j0()
            }
            androidx.compose.runtime.b_2.w(it, setMeasurePolicy, liveRowPolicy)
            androidx.compose.runtime.b_2.w(it, setLocals, liveRowLocals)
            if (innerComposer.O || innerComposer.L() != liveRowHash) {
                ComposeHelpers.updateCompositeKeyHash(liveRowHash, innerComposer, liveRowHash, setKeyHash)
            }
            androidx.compose.runtime.b_2.w(it, setModifier, liveRowMaterialized)
            // isLive is 1 only when both live logging and recording are on; with recording off it
            // is 0 even if isLiveLogging is true.
            val liveState = isLiveLogging
            val isLive: Int
            if (liveState.value && liveRecording.value) {
                isLive = 1
            } else {
                isLive = 0
            }
            // A 7-unit dot, blue while live and the text color while paused, using the same circle
            // shape as the status dot.
            androidx.compose.foundation.layout.q.a(
                androidx.compose.foundation.s.g(
                    androidx.compose.foundation.layout.H0_2.i(modifierCompanion, 7f),
                    if (isLive != 0) ThemeColors.blueColor else ThemeColors.getTextColor(), circle
                ), it, 0
            )
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.m(modifierCompanion, 6f))
            // Shows the live label when isLive is 1 and the paused label otherwise, so it follows
            // both flags.
            SettingsComposables.styledText(
                LocalizedStrings.translate(language, if (isLive != 0) "diagnosticLogsLive" else "diagnosticLogsPaused"),
                13, normalWeight, 0L, null, null, null, 0, null, it, 432, 504
            )
            androidx.compose.foundation.layout.c_2.g(it, rowScope.a(modifierCompanion, 1.0f, true))
            // The pause or resume label depends only on isLiveLogging, not on recording, so it can
            // say pause while the dot shows paused.
            val pauseLabel = LocalizedStrings.translate(
                language,
                if (liveState.value) "diagnosticLogsPause" else "diagnosticLogsResume"
            )
            composerImpl.W(-1275688610)
            var toggleLive = composerImpl.L()
            // Like the clear runners, this one is built only when L() returns the empty marker,
            // holding liveState with code 27.
            if (toggleLive === empty) {
                toggleLive = ActionRunner(liveState, 27)
                composerImpl.g0(toggleLive)
            }
            @Suppress("UNCHECKED_CAST")
            val onToggleLive = toggleLive as () -> Unit
            composerImpl.p(false)
            // textAction receives the label, the cached runner, the current recording value and
            // the accent color.
            DialogComposables.textAction(pauseLabel, onToggleLive, liveRecording.value, ThemeColors.accentColor, it, 3120, 0)
            composerImpl.p(true)
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.c(modifierCompanion, largeGap))

            // Log box: progress indicator while busy, otherwise the selectable log text
            val logBoxModifier = SettingsComposables.cardModifier(fillWidth, 0.0f, 7)
            val logBoxPolicy = androidx.compose.foundation.layout.q.d(topStart, false)
            val logBoxHash = innerComposer.P
            val logBoxLocals = composerImpl.m()
            val logBoxMaterialized = androidx.compose.ui.a_2.c(it, logBoxModifier)
            composerImpl.Z()
            if (composerImpl.O) {
                composerImpl.l(constructor)
            } else {
                composerImpl.j0()
            }
            androidx.compose.runtime.b_2.w(it, setMeasurePolicy, logBoxPolicy)
            androidx.compose.runtime.b_2.w(it, setLocals, logBoxLocals)
            if (innerComposer.O || innerComposer.L() != logBoxHash) {
                ComposeHelpers.updateCompositeKeyHash(logBoxHash, innerComposer, logBoxHash, setKeyHash)
            }
            androidx.compose.runtime.b_2.w(it, setModifier, logBoxMaterialized)
            // While isBusy is true the log text is replaced; the switch is disabled in the same
            // state.
            if (busyState.value) {
                composerImpl.W(-891430847)
                // The loading box uses fillWidth with 24f, and its content is centered through
                // c_2.i.
                val loadingModifier = androidx.compose.foundation.layout.c_2.z(fillWidth, 0.0f, 24f, 1)
                val centerPolicy = androidx.compose.foundation.layout.q.d(androidx.compose.ui.c_2.i, false)
                val loadingHash = innerComposer.P
                val loadingLocals = composerImpl.m()
                val loadingMaterialized = androidx.compose.ui.a_2.c(it, loadingModifier)
                composerImpl.Z()
                if (composerImpl.O) {
                    composerImpl.l(constructor)
                } else {
                    composerImpl.j0()
                }
                androidx.compose.runtime.b_2.w(it, setMeasurePolicy, centerPolicy)
                androidx.compose.runtime.b_2.w(it, setLocals, loadingLocals)
                if (innerComposer.O || innerComposer.L() != loadingHash) {
                    ComposeHelpers.updateCompositeKeyHash(loadingHash, innerComposer, loadingHash, setKeyHash)
                }
                androidx.compose.runtime.b_2.w(it, setModifier, loadingMaterialized)
                // Q1_2.b gets the orange theme color; the remaining arguments are fixed.
                Q1_2.b(0.0f, 0, 0, 29, ThemeColors.getOrangeColor(), 0L, it, null)
                composerImpl.p(true)
                // p(true) closes the loading box and p(false) closes the group opened by
                // W(-891430847).
                composerImpl.p(false)
            } else {
                composerImpl.W(-891203710)
                // With no busy state, the log content is SubscriptionSettingsContent with
                // language, the log text and selectedLogText, wrapped in Z_2.c.
                androidx.compose.foundation.text.selection.Z_2.c(
                    null,
                    androidx.compose.runtime.internal.k_2.d(
                        -1697897172, SubscriptionSettingsContent(language, logs, selectedLogText, 2), it
                    ), it, 48, 1
                )
                composerImpl.p(false)
            }
            // Closes the log box container, after either branch.
            composerImpl.p(true)
            androidx.compose.foundation.layout.c_2.g(it, androidx.compose.foundation.layout.H0_2.c(modifierCompanion, mediumGap))
            // The privacy hint uses size 12, the smallest on the screen, and the same
            // lineHeightScale as the status text.
            SettingsComposables.styledText(
                LocalizedStrings.translate(language, "diagnosticLogsPrivacyHint"), 12,
                androidx.compose.ui.text.font.v_2.j, ThemeColors.getTextColor(), lineHeightScale,
                null, null, 0, null, it, 25008, 480
            )
        }
    }
}
