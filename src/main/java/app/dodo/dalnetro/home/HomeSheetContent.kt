/*
 * Renders four kinds of Compose content through one Function3 whose invoke takes a scope, a
 * composer and a changed-flags number, and picks a branch by kind. Kinds 0 to 2 come from the
 * first constructor and treat captured as a one-argument callback. Kind 3 comes from the second
 * constructor and treats captured as an n0_2 state. Kind 0 emits an options sheet with a title and
 * search, edit and delete rows, kind 1 a reset-application settings item, kind 2 a theme switch
 * item, and kind 3 one chip per ChoiceOptions entry. Each click action is stored in the composer
 * and reused until its inputs change.
 */
package app.dodo.dalnetro.home

import android.content.Context
import androidx.compose.material3.a3_2
import androidx.compose.ui.platform.LocalContext
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.AppIcons
import app.dodo.dalnetro.geo.CommonUi
import app.dodo.dalnetro.settings.AppLanguages
import app.dodo.dalnetro.settings.ChoiceOptions
import app.dodo.dalnetro.settings.ResetApplicationAction
import app.dodo.dalnetro.ui.Components
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.Translations
import composeutil.ComposerSupport
import icons.LightModeIconCache
import icons.RestartAltIconCache
import paths.VectorPathBuilder
import resources.ResourceStrings
import units.TextUnits
import java.util.ArrayList

@Suppress("UNCHECKED_CAST")
class HomeSheetContent : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Selects the branch of invoke. Any value other than 0, 1 or 2 falls into the last branch.
     */
    val kind: Int
    /**
     * Its meaning depends on kind. It gates the search row in kind 0 and picks the title key in
     * kind 1. In kind 2 it picks the icon and is passed to the switch. In kind 3 it is passed
     * unchanged to every chip.
     */
    val flag: Boolean
    /**
     * Holds either the callback from the first constructor or the state from the second. invoke
     * casts it according to kind, so the two must match.
     */
    val captured: Any

    /**
     * kind must be 0, 1 or 2 here. Any other value reaches the last branch of invoke, which casts
     * captured to n0_2.
     */
    constructor(kind: Int, callback: Function1<*, *>, flag: Boolean) {
        this.kind = kind
        this.flag = flag
        captured = callback
    }

    /**
     * Fixes kind at 3 so that invoke takes the chip branch, the only branch that reads captured as
     * n0_2.
     */
    constructor(state: androidx.compose.runtime.n0_2<*>, flag: Boolean) {
        kind = 3
        captured = state
        this.flag = flag
    }

    /**
     * scope is never read. changed must be a Number, and composer must be an m_2 that is also a t,
     * since every branch casts it to both. The result is always Unit.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        // Marker the composer returns for a slot that holds no remembered value yet.
        val empty = androidx.compose.runtime.l_2.a
        when (kind) {
            0 -> {
                val isResetApplying = flag
                val composer1 = composer as androidx.compose.runtime.m_2
                val changedFlags = (changed as Number).toInt()
                // Nothing changed and the composer may skip this group.
                if ((changedFlags and 0x11) == 16) {
                    val skipping = composer1 as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return Unit
                    }
                }
                // This modifier is materialized against the composer further down, and that result
                // is written with the other node values.
                val modifier = androidx.compose.foundation.layout.c_2.y(
                    androidx.compose.foundation.layout.c_2.s(androidx.compose.foundation.layout.H0_2.a),
                    20, 4
                )
                val showEditDialog = captured as (Any?) -> Unit
                val measurePolicy = androidx.compose.foundation.layout.A_2.a(
                    androidx.compose.foundation.layout.j_2.c,
                    androidx.compose.ui.c_2.q, composer1, 0
                )
                val composer3 = composer1 as androidx.compose.runtime.t
                val currentComposer = composer3.P
                val localMap = composer3.m()
                val materialized = androidx.compose.ui.a_2.c(composer1, modifier)
                val factory = androidx.compose.ui.node.m_2.b
                composer3.Z()
                // Both paths lead into the same writes of measurePolicy, localMap and the
                // materialized modifier. applyCompositeKeyHash runs only when O is set or L() no
                // longer equals the value read from P before Z().
                if (composer3.O) {
                    composer3.l(factory)
                } else {
                    composer3.j0()
                }
                androidx.compose.runtime.b_2.w(composer1, androidx.compose.ui.node.m_2.f, measurePolicy)
                androidx.compose.runtime.b_2.w(composer1, androidx.compose.ui.node.m_2.e, localMap)
                val block = androidx.compose.ui.node.m_2.g
                if (composer3.O || composer3.L() != currentComposer) {
                    ComposerSupport.applyCompositeKeyHash(currentComposer, composer3, currentComposer, block)
                }
                androidx.compose.runtime.b_2.w(composer1, androidx.compose.ui.node.m_2.d, materialized)
                // The title string, its color, a 20 sp size and a weight are gathered first and
                // handed together to a3_2.b, along with a modifier from c_2.B.
                val sheetTitle = ResourceStrings.load(R.string.more_options_title, composer1)
                val titleColor = ThemeColors.textColor()
                val titleSize = TextUnits.sp(20)
                val titleWeight = androidx.compose.ui.text.font.v_2.l
                a3_2.b(
                    sheetTitle, androidx.compose.foundation.layout.c_2.B(androidx.compose.ui.q.a, 0.0f, 0.0f, 0.0f, 8, 7),
                    titleColor, titleSize, null, titleWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer1, 199728, 0,
                    131024
                )
                // This W is balanced by the p(false) after the if block, so the calls stay paired
                // whether or not the search row is emitted. The inner W and p(false) around the
                // remembered action nest inside it.
                composer3.W(1628717945)
                // When flag is false, neither the search row nor its divider is emitted, so the
                // sheet goes straight from the title to the edit row.
                if (isResetApplying) {
                    val icon = AppIcons.searchIcon()
                    val contentDescription = ResourceStrings.load(R.string.search, composer1)
                    composer3.W(1628721219)
                    val changed1 = composer3.g(showEditDialog)
                    var value = composer3.L()
                    // The stored action is reused across recompositions. A new SelectionAction(0,
                    // ...) replaces it only when changed1 is true for showEditDialog or the slot
                    // held the empty marker, as on first composition.
                    if (changed1 || value === empty) {
                        value = SelectionAction(0, showEditDialog)
                        composer3.g0(value)
                    }
                    composer3.p(false)
                    Components.optionRow(icon, contentDescription, null, 0L, 0L, null, value as () -> Unit, composer1, 0, 124)
                    Components.optionDivider(0, composer1)
                }
                composer3.p(false)
                var icon2: androidx.compose.ui.graphics.vector.f_2? = CommonUi.editIcon
                // The icon is built once and cached for later compositions.
                if (icon2 == null) {
                    val builder = androidx.compose.ui.graphics.vector.e_2("Filled.Edit", false)
                    val fillType = androidx.compose.ui.graphics.vector.E_2.a
                    val filled = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
                    val path = VectorPathBuilder(29)
                    path.moveTo(3.0f, 17.25f)
                    path.verticalLineTo(21.0f)
                    path.horizontalLineToRelative(3.75f)
                    path.lineTo(17.81f, 9.94f)
                    path.lineToRelative(-3.75f, -3.75f)
                    path.lineTo(3.0f, 17.25f)
                    path.close()
                    path.moveTo(20.71f, 7.04f)
                    path.curveToRelative(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f)
                    path.lineToRelative(-2.34f, -2.34f)
                    path.curveToRelative(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f)
                    path.lineToRelative(-1.83f, 1.83f)
                    path.lineToRelative(3.75f, 3.75f)
                    path.lineToRelative(1.83f, -1.83f)
                    path.close()
                    // path.nodes are added to the builder with the filled brush after the last
                    // close(), and only then does b() produce the icon that is stored in
                    // CommonUi.editIcon.
                    androidx.compose.ui.graphics.vector.e_2.a(builder, path.nodes as ArrayList<*>, 0, filled)
                    icon2 = builder.b()
                    CommonUi.editIcon = icon2
                }
                val contentDescription2 = ResourceStrings.load(R.string.edit_station, composer1)
                composer3.W(1628726087)
                val changed2 = composer3.g(showEditDialog)
                var value2 = composer3.L()
                // This follows the same memo pattern as the search row. The three rows share
                // showEditDialog and differ only in the first SelectionAction argument: 0 for
                // search, 1 for edit, 2 for delete.
                if (changed2 || value2 === empty) {
                    value2 = SelectionAction(1, showEditDialog)
                    composer3.g0(value2)
                }
                composer3.p(false)
                Components.optionRow(icon2, contentDescription2, null, 0L, 0L, null, value2 as () -> Unit, composer1, 0, 124)
                // The search row and the edit row are each followed by a divider. The delete row
                // gets none, so dividers only appear between rows.
                Components.optionDivider(0, composer1)
                val icon4 = AppIcons.deleteIcon()
                val contentDescription3 = ResourceStrings.load(R.string.delete, composer1)
                composer3.W(1628730602)
                val changed3 = composer3.g(showEditDialog)
                var value3 = composer3.L()
                if (changed3 || value3 === empty) {
                    value3 = SelectionAction(2, showEditDialog)
                    composer3.g0(value3)
                }
                composer3.p(false)
                Components.optionRow(icon4, contentDescription3, null, 0L, 0L, null, value3 as () -> Unit, composer1, 0, 124)
                // This call comes after every row, so the title and all rows are emitted between
                // the Z() call and this p(true).
                composer3.p(true)
                return Unit
            }

            1 -> {
                val isResetInProgress = flag
                val composer2 = composer as androidx.compose.runtime.m_2
                val changedFlags = (changed as Number).toInt()
                val showEditDialog = captured as (Any?) -> Unit
                // Nothing changed and the composer may skip this group.
                if ((changedFlags and 0x11) == 16) {
                    val skipping = composer2 as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return Unit
                    }
                }
                val resetApplication = AppLanguages.all
                val composer3 = composer2 as androidx.compose.runtime.t
                // The language code comes from AppLanguages.current, using the Context read from
                // LocalContext through k. Title and subtitle are then translated with this code
                // rather than loaded from R.string ids.
                val strings = AppLanguages.current(composer3.k(LocalContext) as Context).code
                var icon5: androidx.compose.ui.graphics.vector.f_2? = RestartAltIconCache.icon
                // The icon is built once and cached for later compositions.
                if (icon5 == null) {
                    val builder = androidx.compose.ui.graphics.vector.e_2("Rounded.RestartAlt", false)
                    val fillType = androidx.compose.ui.graphics.vector.E_2.a
                    val black = androidx.compose.ui.graphics.t.b
                    val filled = androidx.compose.ui.graphics.W_2(black)
                    val path = VectorPathBuilder(29)
                    path.moveTo(12.0f, 5.0f)
                    path.verticalLineTo(3.21f)
                    path.curveToRelative(0.0f, -0.45f, -0.54f, -0.67f, -0.85f, -0.35f)
                    path.lineTo(8.35f, 5.65f)
                    path.curveToRelative(-0.2f, 0.2f, -0.2f, 0.51f, 0.0f, 0.71f)
                    path.lineToRelative(2.79f, 2.79f)
                    path.curveTo(11.46f, 9.46f, 12.0f, 9.24f, 12.0f, 8.79f)
                    path.verticalLineTo(7.0f)
                    path.curveToRelative(3.31f, 0.0f, 6.0f, 2.69f, 6.0f, 6.0f)
                    path.curveToRelative(0.0f, 2.72f, -1.83f, 5.02f, -4.31f, 5.75f)
                    path.curveTo(13.27f, 18.87f, 13.0f, 19.27f, 13.0f, 19.7f)
                    path.verticalLineToRelative(0.0f)
                    path.curveToRelative(0.0f, 0.65f, 0.62f, 1.16f, 1.25f, 0.97f)
                    path.curveTo(17.57f, 19.7f, 20.0f, 16.64f, 20.0f, 13.0f)
                    path.curveTo(20.0f, 8.58f, 16.42f, 5.0f, 12.0f, 5.0f)
                    path.close()
                    androidx.compose.ui.graphics.vector.e_2.a(builder, path.nodes as ArrayList<*>, 0, filled)
                    // The icon has two filled paths on one builder. The second starts from u.b and
                    // is added before b(), so both parts end up in the cached icon.
                    val filled2 = androidx.compose.ui.graphics.W_2(black)
                    val path2 = androidx.compose.runtime.u.b(6.0f, 13.0f)
                    path2.curveToRelative(0.0f, -1.34f, 0.44f, -2.58f, 1.19f, -3.59f)
                    path2.curveToRelative(0.3f, -0.4f, 0.26f, -0.95f, -0.09f, -1.31f)
                    path2.lineToRelative(0.0f, 0.0f)
                    path2.curveTo(6.68f, 7.68f, 5.96f, 7.72f, 5.6f, 8.2f)
                    path2.curveTo(4.6f, 9.54f, 4.0f, 11.2f, 4.0f, 13.0f)
                    path2.curveToRelative(0.0f, 3.64f, 2.43f, 6.7f, 5.75f, 7.67f)
                    path2.curveTo(10.38f, 20.86f, 11.0f, 20.35f, 11.0f, 19.7f)
                    path2.verticalLineToRelative(0.0f)
                    path2.curveToRelative(0.0f, -0.43f, -0.27f, -0.83f, -0.69f, -0.95f)
                    path2.curveTo(7.83f, 18.02f, 6.0f, 15.72f, 6.0f, 13.0f)
                    path2.close()
                    androidx.compose.ui.graphics.vector.e_2.a(builder, path2.nodes as ArrayList<*>, 0, filled2)
                    icon5 = builder.b()
                    RestartAltIconCache.icon = icon5
                }
                // flag selects the title key: true gives resetApplicationInProgress, false gives
                // resetApplication. The subtitle key is fixed.
                val title = Translations.translate(strings, if (isResetInProgress) "resetApplicationInProgress" else "resetApplication")
                val subtitle = Translations.translate(strings, "resetApplicationSubtitle")
                composer3.W(-955006475)
                val changed5 = composer3.h(isResetInProgress)
                val changed6 = composer3.g(showEditDialog)
                var value4 = composer3.L()
                // The action is keyed on both the flag, through h, and the callback, through g.
                // Flipping the flag therefore replaces ResetApplicationAction with one that
                // carries the new flag value.
                if (changed5 || changed6 || value4 === empty) {
                    value4 = ResetApplicationAction(showEditDialog, isResetInProgress)
                    composer3.g0(value4)
                }
                composer3.p(false)
                // settingsItem receives composer3, which is the same object as composer2 after the
                // cast.
                Components.settingsItem(icon5, title, subtitle, value4 as () -> Unit, composer3, 0)
                return Unit
            }

            2 -> {
                val isDarkTheme = flag
                val composer4 = composer as androidx.compose.runtime.m_2
                val changedFlags = (changed as Number).toInt()
                // Nothing changed and the composer may skip this group.
                if ((changedFlags and 0x11) == 16) {
                    val skipping = composer4 as androidx.compose.runtime.t
                    if (skipping.B()) {
                        skipping.R()
                        return Unit
                    }
                }
                var label: androidx.compose.ui.graphics.vector.f_2?
                // Each icon is built once and cached for later compositions.
                if (isDarkTheme) {
                    label = CommonUi.darkModeIcon
                    if (label == null) {
                        val builder = androidx.compose.ui.graphics.vector.e_2("Rounded.DarkMode", false)
                        val fillType = androidx.compose.ui.graphics.vector.E_2.a
                        val filled = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
                        val path = androidx.compose.runtime.u.b(11.01f, 3.05f)
                        path.curveTo(6.51f, 3.54f, 3.0f, 7.36f, 3.0f, 12.0f)
                        path.curveToRelative(0.0f, 4.97f, 4.03f, 9.0f, 9.0f, 9.0f)
                        path.curveToRelative(4.63f, 0.0f, 8.45f, -3.5f, 8.95f, -8.0f)
                        path.curveToRelative(0.09f, -0.79f, -0.78f, -1.42f, -1.54f, -0.95f)
                        path.curveToRelative(-0.84f, 0.54f, -1.84f, 0.85f, -2.91f, 0.85f)
                        path.curveToRelative(-2.98f, 0.0f, -5.4f, -2.42f, -5.4f, -5.4f)
                        path.curveToRelative(0.0f, -1.06f, 0.31f, -2.06f, 0.84f, -2.89f)
                        path.curveTo(12.39f, 3.94f, 11.9f, 2.98f, 11.01f, 3.05f)
                        path.close()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, path.nodes as ArrayList<*>, 0, filled)
                        label = builder.b()
                        CommonUi.darkModeIcon = label
                    }
                } else {
                    label = LightModeIconCache.icon
                    if (label == null) {
                        val builder = androidx.compose.ui.graphics.vector.e_2("Rounded.LightMode", false)
                        val fillType = androidx.compose.ui.graphics.vector.E_2.a
                        val filled = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
                        val path = androidx.compose.runtime.u.b(12.0f, 7.0f)
                        path.curveToRelative(-2.76f, 0.0f, -5.0f, 2.24f, -5.0f, 5.0f)
                        path.reflectiveCurveToRelative(2.24f, 5.0f, 5.0f, 5.0f)
                        path.reflectiveCurveToRelative(5.0f, -2.24f, 5.0f, -5.0f)
                        path.reflectiveCurveTo(14.76f, 7.0f, 12.0f, 7.0f)
                        path.lineTo(12.0f, 7.0f)
                        path.close()
                        path.moveTo(2.0f, 13.0f)
                        path.lineToRelative(2.0f, 0.0f)
                        path.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                        path.reflectiveCurveToRelative(-0.45f, -1.0f, -1.0f, -1.0f)
                        path.lineToRelative(-2.0f, 0.0f)
                        path.curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
                        path.reflectiveCurveTo(1.45f, 13.0f, 2.0f, 13.0f)
                        androidx.compose.runtime.u.n(path, 20.0f, 13.0f, 2.0f, 0.0f)
                        path.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                        path.reflectiveCurveToRelative(-0.45f, -1.0f, -1.0f, -1.0f)
                        path.lineToRelative(-2.0f, 0.0f)
                        path.curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
                        path.reflectiveCurveTo(19.45f, 13.0f, 20.0f, 13.0f)
                        path.close()
                        path.moveTo(11.0f, 2.0f)
                        path.verticalLineToRelative(2.0f)
                        path.curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
                        path.reflectiveCurveToRelative(1.0f, -0.45f, 1.0f, -1.0f)
                        path.verticalLineTo(2.0f)
                        path.curveToRelative(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
                        path.reflectiveCurveTo(11.0f, 1.45f, 11.0f, 2.0f)
                        path.close()
                        path.moveTo(11.0f, 20.0f)
                        path.verticalLineToRelative(2.0f)
                        path.curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
                        path.reflectiveCurveToRelative(1.0f, -0.45f, 1.0f, -1.0f)
                        path.verticalLineToRelative(-2.0f)
                        path.curveToRelative(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
                        path.curveTo(11.45f, 19.0f, 11.0f, 19.45f, 11.0f, 20.0f)
                        path.close()
                        path.moveTo(5.99f, 4.58f)
                        path.curveToRelative(-0.39f, -0.39f, -1.03f, -0.39f, -1.41f, 0.0f)
                        path.curveToRelative(-0.39f, 0.39f, -0.39f, 1.03f, 0.0f, 1.41f)
                        path.lineToRelative(1.06f, 1.06f)
                        path.curveToRelative(0.39f, 0.39f, 1.03f, 0.39f, 1.41f, 0.0f)
                        path.reflectiveCurveToRelative(0.39f, -1.03f, 0.0f, -1.41f)
                        path.lineTo(5.99f, 4.58f)
                        path.close()
                        path.moveTo(18.36f, 16.95f)
                        path.curveToRelative(-0.39f, -0.39f, -1.03f, -0.39f, -1.41f, 0.0f)
                        path.curveToRelative(-0.39f, 0.39f, -0.39f, 1.03f, 0.0f, 1.41f)
                        path.lineToRelative(1.06f, 1.06f)
                        path.curveToRelative(0.39f, 0.39f, 1.03f, 0.39f, 1.41f, 0.0f)
                        path.curveToRelative(0.39f, -0.39f, 0.39f, -1.03f, 0.0f, -1.41f)
                        path.lineTo(18.36f, 16.95f)
                        path.close()
                        path.moveTo(19.42f, 5.99f)
                        path.curveToRelative(0.39f, -0.39f, 0.39f, -1.03f, 0.0f, -1.41f)
                        path.curveToRelative(-0.39f, -0.39f, -1.03f, -0.39f, -1.41f, 0.0f)
                        path.lineToRelative(-1.06f, 1.06f)
                        path.curveToRelative(-0.39f, 0.39f, -0.39f, 1.03f, 0.0f, 1.41f)
                        path.reflectiveCurveToRelative(1.03f, 0.39f, 1.41f, 0.0f)
                        path.lineTo(19.42f, 5.99f)
                        path.close()
                        path.moveTo(7.05f, 18.36f)
                        path.curveToRelative(0.39f, -0.39f, 0.39f, -1.03f, 0.0f, -1.41f)
                        path.curveToRelative(-0.39f, -0.39f, -1.03f, -0.39f, -1.41f, 0.0f)
                        path.lineToRelative(-1.06f, 1.06f)
                        path.curveToRelative(-0.39f, 0.39f, -0.39f, 1.03f, 0.0f, 1.41f)
                        path.reflectiveCurveToRelative(1.03f, 0.39f, 1.41f, 0.0f)
                        path.lineTo(7.05f, 18.36f)
                        path.close()
                        androidx.compose.ui.graphics.vector.e_2.a(builder, path.nodes as ArrayList<*>, 0, filled)
                        label = builder.b()
                        LightModeIconCache.icon = label
                    }
                }
                // Title and subtitle come from CommonUi.localizedString by string key, not from
                // R.string ids as in kind 0.
                val title2 = CommonUi.localizedString("appearance_theme", composer4)
                val subtitle2 = CommonUi.localizedString("appearance_theme_sub", composer4)
                val onCheckedChange = captured as (Any?) -> Unit
                // flag both chooses the icon and is passed as the fourth argument. captured goes
                // in as onCheckedChange, so this branch needs a callback from the first
                // constructor.
                Components.switchSettingsItem(label, title2, subtitle2, isDarkTheme, false, onCheckedChange, composer4, 0, 16)
                return Unit
            }

            else -> {
                val currentIndex = flag
                val composer5 = composer as androidx.compose.runtime.m_2
                val changedFlags = (changed as Number).toInt()
                // Nothing changed and the composer may skip this group.
                if ((changedFlags and 0x11) == 16) {
                    val composer7 = composer5 as androidx.compose.runtime.t
                    if (composer7.B()) {
                        composer7.R()
                        return Unit
                    }
                }
                // Each entry of ChoiceOptions.items must be a Pair of two Strings, or the casts
                // fail. The first String is shown as the chip title, and the second is the value
                // given to SelectOptionAction.
                val options = ChoiceOptions.items
                val captured1 = captured as androidx.compose.runtime.n0_2<*>
                for ((label2, value2) in options as Iterable<Pair<*, *>>) {
                    val title3 = label2 as String
                    val optionValue = value2 as String
                    val composer6 = composer5 as androidx.compose.runtime.t
                    // The W and p(false) pair opens and closes inside each iteration, so every
                    // chip gets its own remembered action. An empty items list emits nothing and
                    // still returns Unit.
                    composer6.W(-899364127)
                    val changed7 = composer6.g(captured1)
                    val changed8 = composer6.g(optionValue)
                    var value5 = composer6.L()
                    // A chip's action is rebuilt when the state or that chip's option value
                    // changes. For example, if only the second entry's value changes between
                    // compositions, only that iteration builds a new SelectOptionAction(value,
                    // state, 3); the others reuse theirs.
                    if (changed7 || changed8 || value5 === empty) {
                        value5 = SelectOptionAction(optionValue, captured1, 3)
                        composer6.g0(value5)
                    }
                    composer6.p(false)
                    // The same flag is passed to every chip, so all chips receive an identical
                    // value in that position whatever their option.
                    CommonUi.selectableChip(title3, value5 as () -> Unit, null, currentIndex, null, composer6, 0, 52)
                }
                return Unit
            }
        }
    }
}
