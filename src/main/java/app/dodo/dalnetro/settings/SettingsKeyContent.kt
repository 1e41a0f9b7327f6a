/*
 * Draws a settings panel for a key as a column of cards. The first card holds an intro text, a
 * default switch and a footer. The second card holds a clickable row that shows the chosen
 * endpoint's name or a prompt and opens a menu of items. When an endpoint is set, it also shows
 * that endpoint's status and, if it is valid, a per-key switch, privacy text and optional refresh
 * and stories chips. Loading and error cards follow when their flags are set. Every visible string
 * comes from BrandingStrings.localize with keyPrefix and a fixed suffix, and the callbacks close
 * over onToggleChange, toggleState, the endpoint and the n0_2 holders.
 */
package app.dodo.dalnetro.settings

import actions.ActionRunner4
import actions.DispatchLambda
import androidx.compose.foundation.layout.A_2
import androidx.compose.foundation.layout.C0_2
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.H0_2
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.c_2
import androidx.compose.foundation.layout.j_2
import androidx.compose.foundation.layout.x0_2
import androidx.compose.material3.a3_2
import androidx.compose.runtime.b_2
import androidx.compose.runtime.n0_2
import androidx.compose.ui.node.m_2
import app.dodo.dalnetro.ScreenSectionLambda
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.AppTheme
import app.dodo.dalnetro.ui.ThemeColors
import checks.ArgChecks
import app.common.Utils
import functions.Clock
import functions.ContentFunction
import functions.Function1
import app.layout.AppEndpoint
import app.layout.BlockManager
import app.layout.BrandingStrings
import app.layout.CacheStore
import app.layout.ConnectionState
import app.layout.SubscriptionCallbacks
import e3.AppUtils

/**
 * All inputs are fixed at construction, so each run of invoke draws from this one snapshot.
 * isChecked drives the menu's open state and is read here, while storySelection and storyBinding
 * are only handed on to the menu content and the stories action.
 */
class SettingsKeyContent(
    val showLoading: Boolean,
    val showError: Boolean,
    val isEnabled: Boolean,
    val toggleState: CacheStore,
    val onToggleChange: BlockManager,
    val keyPrefix: String,
    val keyState: AppEndpoint?,
    val status: ConnectionState,
    val privacyEnabled: Boolean,
    val storiesEnabled: Boolean,
    val isChecked: n0_2,
    val items: List<Any?>,
    val storySelection: n0_2,
    val storyBinding: n0_2,
) : ContentFunction {

    /**
     * The untyped arguments are cast to the scope, composer and Int flags, and the method always
     * returns Unit; a changed value that is not a Number makes the cast throw.
     */
    override fun invoke(
        scopeArg: Any?,
        composerArg: Any?,
        changedArg: Any?
    ): Any {
        val scope = scopeArg as androidx.compose.foundation.layout.D_2
        val composer = composerArg as androidx.compose.runtime.m_2
        val changed = (changedArg as Number).toInt()
        // When the changed bits masked by 0x11 equal 16 and B() returns true, R() runs and the
        // whole body is skipped, so no card is drawn on that pass.
        if ((changed and 0x11) == 16 && (composer as androidx.compose.runtime.t).B()) {
            (composer as androidx.compose.runtime.t).R()
            return Unit
        }
        val composerImpl = composer as androidx.compose.runtime.t
        val modifier = androidx.compose.ui.q.a
        val fillWidth: FillElement = H0_2.a
        // Every card (outer, key, loading and error) is built from glassCard over the same
        // fillWidth element, so they share one look.
        val columnModifier = AppTheme.glassCard(fillWidth, 0.0f, 7)
        val verticalArrangement = j_2.c
        val horizontalAlignment = androidx.compose.ui.c_2.q
        val columnPolicy = A_2.a(verticalArrangement, horizontalAlignment, composer, 0)
        val columnHash = composerImpl.P
        val columnLocals = composerImpl.m()

        val columnMaterialized = androidx.compose.ui.a_2.c(composer, columnModifier)
        val nodeConstructor = m_2.b
        // Outer column node
        composerImpl.Z()
        // The node is created with l(nodeConstructor) when O is true, and j0() runs otherwise; the
        // key column, the clickable row and the loading row repeat this same branch.
        if (composerImpl.O) {
            composerImpl.l(nodeConstructor)
        } else {
            composerImpl.j0()
        }
        b_2.w(composer, m_2.f, columnPolicy)
        b_2.w(composer, m_2.e, columnLocals)
        val setCompositeKeyHash = m_2.g
        // Utils.insertNode receives the hash whenever O is true or L() returns a value other than
        // columnHash, and is skipped otherwise.
        if (composerImpl.O || composerImpl.L() != columnHash) {
            Utils.insertNode(columnHash, composerImpl, columnHash, setCompositeKeyHash)
        }
        val setModifier = m_2.d
        b_2.w(composer, setModifier, columnMaterialized)
        SettingsComposables.subtitleText(
            0, 14, 0L, composer, null, BrandingStrings.localize(keyPrefix, "intro")
        )
        val storeEnabled = BrandingStrings.localize(keyPrefix, "defaultToggle")
        // The switch reads toggleState.enabled afresh on every run of invoke, so its shown state
        // follows whatever toggleState holds at that moment.
        val sharedEnabled = toggleState.enabled
        val paddings = x0_2(0.0f, 0.0f, 0.0f, 0.0f)
        composerImpl.W(1372975378)
        // The SubscriptionCallbacks instance is rebuilt when either i() check is true or L()
        // yields the l_2.a sentinel; otherwise the value from L() is cast and passed on unchanged.
        val toggleCallback =
            composerImpl.i(onToggleChange) or composerImpl.i(toggleState)
        var rememberedToggle = composerImpl.L()
        if (toggleCallback || rememberedToggle === androidx.compose.runtime.l_2.a) {
            rememberedToggle = SubscriptionCallbacks(onToggleChange, toggleState, 3)
            composerImpl.g0(rememberedToggle)
        }
        val newStateSignal = rememberedToggle as Function1
        composerImpl.p(false)
        SettingsComposables.switchPreference(
            storeEnabled, null, isEnabled, sharedEnabled, paddings, newStateSignal, composer, 24624, 0
        )
        a3_2.b(
            BrandingStrings.localize(keyPrefix, "defaultFooter"),
            null,
            ThemeColors.getTextColor(),
            AppUtils.packIntToLong(12),
            null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
            composer,
            3072,
            0,
            131058
        )
        // This p(true) pairs with the Z() that opened the outer card; the key card, the clickable
        // row and the loading row each end with their own p(true).
        composerImpl.p(true)
        c_2.g(
            composer,
            H0_2.c(modifier, 16f)
        )

        // Key selection column node
        val keyColumnModifier = AppTheme.glassCard(fillWidth, 0.0f, 7)
        val keyColumnPolicy = A_2.a(verticalArrangement, horizontalAlignment, composer, 0)
        val keyColumnHash = composerImpl.P
        val keyColumnLocals = composerImpl.m()
        val keyColumnMaterialized = androidx.compose.ui.a_2.c(composer, keyColumnModifier)
        composerImpl.Z()
        if (composerImpl.O) composerImpl.l(nodeConstructor) else composerImpl.j0()
        b_2.w(composer, m_2.f, keyColumnPolicy)
        b_2.w(composer, m_2.e, keyColumnLocals)
        if (composerImpl.O || composerImpl.L() != keyColumnHash) {
            Utils.insertNode(keyColumnHash, composerImpl, keyColumnHash, setCompositeKeyHash)
        }
        b_2.w(composer, setModifier, keyColumnMaterialized)
        SettingsComposables.sectionLabel(
            BrandingStrings.localize(keyPrefix, "key"), 14, androidx.compose.ui.text.font.v_2.l,
            ThemeColors.getTextColor(), null, null, null, 0, null, composer, 432, 496
        )
        c_2.g(composer, H0_2.c(modifier, 6f))

        // The clickable row gets toggleState.enabled as its enabled flag, so with the shared
        // toggle off the key menu cannot be opened from this row.
        val toggleInputEnabled = toggleState.enabled
        composerImpl.W(1372994002)
        var isEnabled_wrapper = composerImpl.L()
        if (isEnabled_wrapper === androidx.compose.runtime.l_2.a) {
            // Only the sentinel check guards this StateResetAction, because isChecked is a holder
            // rather than a changing value; the selector 4 here and 5 for the dismiss action give
            // two actions on the same holder.
            isEnabled_wrapper = StateResetAction(isChecked, 4)
            composerImpl.g0(isEnabled_wrapper)
        }
        val stateSignal = isEnabled_wrapper as Clock
        composerImpl.p(false)

        // Clickable row that opens the key menu
        val interactiveModifier = androidx.compose.foundation.s.n(
            fillWidth,
                toggleInputEnabled, null, null, stateSignal, 6
        )

        val wrapperSizeModifer = c_2.z(interactiveModifier, 0.0f, 10f, 1)
        val rowVert = j_2.a
        val rowHorz = C0_2.a(rowVert, androidx.compose.ui.c_2.o, composer, 48)
        val prevHash = composerImpl.P
        val prevLocal = composerImpl.m()
        val layoutRef = androidx.compose.ui.a_2.c(composer, wrapperSizeModifer)
        composerImpl.Z()
        if (composerImpl.O) composerImpl.l(nodeConstructor) else composerImpl.j0()
        b_2.w(composer, m_2.f, rowHorz)
        b_2.w(composer, m_2.e, prevLocal)
        if (composerImpl.O || composerImpl.L() != prevHash) {
            Utils.insertNode(prevHash, composerImpl, prevHash, setCompositeKeyHash)
        }
        b_2.w(composer, setModifier, layoutRef)

        // The "selectKey" label sits at the start of the row, before the gap and the weighted
        // caption.
        a3_2.b(
            BrandingStrings.localize(keyPrefix, "selectKey"),
            null,
            ThemeColors.getBackgroundColor(),
            AppUtils.packIntToLong(15),
            null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null,
            composer,
            3072,
            3072,
            122866
        )

        c_2.g(composer, H0_2.m(modifier, 12f))

        val targetEndpoint = keyState
        // The caption is the endpoint's name, or the localized "choose" prompt when keyState is
        // null; for example, with no endpoint chosen the row reads the string for keyPrefix plus
        // "choose".
        val captionText = targetEndpoint?.name ?: BrandingStrings.localize(keyPrefix, "choose")
        // The caption uses the error color whether or not an endpoint is set.
        val capColor = ThemeColors.getErrorColor()

        // Weight validation as emitted for the constant weight
        if (!(1.0f > 0.0)) {
            ArgChecks.throwIllegalArgument("invalid weight; must be greater than zero")
        }
        // A weight of 1.0 with fill set makes the caption take all the row width left after the
        // label and the gap.
        val weightModifier = LayoutWeightElement(weight = 1.0f, fill = true)
        a3_2.b(
            captionText,
            weightModifier,
            capColor,
            AppUtils.packIntToLong(15),
            null, null, null, 0L, null,
            androidx.compose.ui.text.style.k_2(6),
            0L, 2, false, 1, 0, null, null,
            composer,
            3072,
            3120,
            120304
        )

        // The menu's open state is read from isChecked.value on every run, and a holder that holds
        // anything but a Boolean makes this cast throw.
        val expanded = isChecked.value as Boolean
        composerImpl.W(1747711890)
        // The same isChecked holder goes to the dismiss action and to the menu's item content,
        // along with items, keyPrefix and storySelection.
        val isEnabled_2 = isChecked
        var dismissValue = composerImpl.L()
        if (dismissValue === androidx.compose.runtime.l_2.a) {
            dismissValue = StateResetAction(isEnabled_2, 5)
            composerImpl.g0(dismissValue)
        }
        val onDismiss = dismissValue as Clock
        composerImpl.p(false)

        androidx.compose.material3.i_2.a(
            expanded, onDismiss, null, 0L, null, null, null, 0L, 0.0f, 0.0f, null,
            androidx.compose.runtime.internal.k_2.d(-925561566, ScreenSectionLambda(items, keyPrefix, storySelection, isEnabled_2), composer),
            composer,
            48,
            48,
            2044
        )

        composerImpl.p(true)

        // Key status and per-key options
        composerImpl.W(1373028117)
        // Status and per-key options appear only when an endpoint is set; with keyState null the
        // key card ends after the clickable row.
        if (targetEndpoint != null) {
            // The string key is built from the enum name: with status ConnectionState.loading it
            // reads keyPrefix plus "status.loading".
            a3_2.b(
                BrandingStrings.localize(
                    keyPrefix,
                    "status." + status.name
                ),
                null,
                ThemeColors.getTextColor(),
                AppUtils.packIntToLong(14),
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                3072,
                0,
                131058
            )
            c_2.g(composer, H0_2.c(modifier, 8f))

            // An endpoint whose isValid() returns false shows only the "notOffered" note, with no
            // switch and no chips.
            if (!targetEndpoint.isValid()) {
                composerImpl.W(-385620477)
                a3_2.b(
                    BrandingStrings.localize(keyPrefix, "notOffered"),
                    null,
                    ThemeColors.getBackgroundColor(),
                    AppUtils.packIntToLong(12),
                    null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer,
                    3072,
                    0,
                    131058
                )
                composerImpl.p(false)
            } else {
                composerImpl.W(-385488479)
                val labelToggle = BrandingStrings.localize(keyPrefix, "keyToggle")
                val checkedToggle = toggleState.enabled
                val paddingsToggle = x0_2(0.0f, 0.0f, 0.0f, 0.0f)

                composerImpl.W(1373041822)
                // Besides the two i() checks, g(targetEndpoint) also forces a rebuild, so choosing
                // a different endpoint yields a DispatchLambda bound to that endpoint.
                val resultList = composerImpl.i(onToggleChange) or composerImpl.i(toggleState) or composerImpl.g(targetEndpoint)
                var promiseToggle = composerImpl.L()
                if (resultList || promiseToggle === androidx.compose.runtime.l_2.a) {
                    promiseToggle = DispatchLambda(onToggleChange, toggleState, targetEndpoint)
                    composerImpl.g0(promiseToggle)
                }
                val callbackToggle = promiseToggle as Function1
                composerImpl.p(false)

                // The per-key switch takes privacyEnabled in the place where the default switch
                // took isEnabled, while its checked value again comes from toggleState.enabled.
                SettingsComposables.switchPreference(labelToggle, null, privacyEnabled, checkedToggle, paddingsToggle, callbackToggle, composer, 24624, 0)

                a3_2.b(
                    BrandingStrings.localize(keyPrefix, "privacy"),
                    null,
                    ThemeColors.getTextColor(),
                    AppUtils.packIntToLong(12),
                    null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer,
                    3072,
                    0,
                    131058
                )

                // The refresh and stories chips appear only when privacyEnabled is true; the
                // privacy text above them always shows for a valid endpoint.
                if (privacyEnabled) {
                    c_2.g(composer, H0_2.c(modifier, 12f))

                    val refreshTxt = BrandingStrings.localize(keyPrefix, "refresh")
                    composerImpl.W(1373054743)
                    val refreshPromise = composerImpl.i(onToggleChange) or composerImpl.i(toggleState) or composerImpl.g(targetEndpoint)
                    var stackRefresh = composerImpl.L()
                    if (refreshPromise || stackRefresh === androidx.compose.runtime.l_2.a) {
                        stackRefresh = ExportStringAction(onToggleChange, toggleState, targetEndpoint)
                        composerImpl.g0(stackRefresh)
                    }
                    val clockRefresh = stackRefresh as Clock
                    composerImpl.p(false)

                    // The chip is enabled only when status is not loading and the shared toggle is
                    // on; for example, with status loading it stays disabled even with the toggle
                    // on.
                    SettingsComposables.chipButton(
                        refreshTxt,
                        clockRefresh,
                        null,
                        status != ConnectionState.loading && toggleState.enabled,
                        null,
                        composer,
                        0,
                        52
                    )

                    if (storiesEnabled) {
                        c_2.g(composer, H0_2.c(modifier, 8f))

                        val storiesTxt = BrandingStrings.localize(keyPrefix, "stories")
                        composerImpl.W(1373066425)
                        // Only a change reported for targetEndpoint rebuilds the ActionRunner4, so
                        // storyBinding is the holder that was captured when the action was built.
                        val storyPromise = composerImpl.g(targetEndpoint)
                        var stackStory = composerImpl.L()
                        if (storyPromise || stackStory === androidx.compose.runtime.l_2.a) {
                            stackStory = ActionRunner4(27, targetEndpoint, storyBinding)
                            composerImpl.g0(stackStory)
                        }
                        val clockStory = stackStory as Clock
                        composerImpl.p(false)

                        // The stories chip is disabled whenever showLoading is true, whatever the
                        // connection status.
                        SettingsComposables.chipButton(
                            storiesTxt,
                            clockStory,
                            null,
                            !showLoading,
                            null,
                            composer,
                            0,
                            52
                        )
                    }
                }
                composerImpl.p(false)
            }
        }
        // This p(false) pairs with W(1373028117) and runs even when no endpoint is set, and the
        // p(true) after it ends the key card.
        composerImpl.p(false)
        composerImpl.p(true)

        // Loading row
        composerImpl.W(2075620288)
        // The loading card is built as a row holding an 18-unit indicator, a gap and the "loading"
        // text.
        if (showLoading) {
            c_2.g(composer, H0_2.c(modifier, 16f))

            val overlayModifer = AppTheme.glassCard(fillWidth, 0.0f, 7)
            val overlayRow = C0_2.a(rowVert, androidx.compose.ui.c_2.o, composer, 48)
            val nextHash = composerImpl.P
            val nextLocal = composerImpl.m()
            val finalMod = androidx.compose.ui.a_2.c(composer, overlayModifer)

            composerImpl.Z()
            if (composerImpl.O) composerImpl.l(nodeConstructor) else composerImpl.j0()
            b_2.w(composer, m_2.f, overlayRow)
            b_2.w(composer, m_2.e, nextLocal)
            if (composerImpl.O || composerImpl.L() != nextHash) {
                Utils.insertNode(nextHash, composerImpl, nextHash, setCompositeKeyHash)
            }
            b_2.w(composer, setModifier, finalMod)

            val circSizeModifier = H0_2.i(modifier, 18f)
            androidx.compose.material3.Q1_2.b(
                2, 0, 390, 24,
                ThemeColors.getTextColor(), 0L,
                composer,
                circSizeModifier
            )

            c_2.g(composer, H0_2.m(modifier, 10f))

            a3_2.b(
                BrandingStrings.localize(keyPrefix, "loading"),
                null,
                ThemeColors.getBackgroundColor(),
                AppUtils.packIntToLong(14),
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                3072,
                0,
                131058
            )
            composerImpl.p(true)
        }
        // This p(false) pairs with W(2075620288) and runs whether or not showLoading drew the
        // card.
        composerImpl.p(false)

        // The error card is a single glassCard-styled text in ThemeColors.redColor and can appear
        // together with the loading card.
        if (showError) {
            c_2.g(composer, H0_2.c(modifier, 16f))

            val errTxt = BrandingStrings.localize(keyPrefix, "error")
            val errCol = ThemeColors.redColor
            val errModifer = AppTheme.glassCard(fillWidth, 0.0f, 7)

            a3_2.b(
                errTxt, errModifer, errCol, AppUtils.packIntToLong(14),
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                3456,
                0,
                131056
            )
        }
        return Unit
    }

}
