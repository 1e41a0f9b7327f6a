/*
 * Renders one of two settings rows inside a lazy list, chosen by kind: 0 shows a kill-switch row
 * and any other value shows a community row. Both branches follow the same path. They skip when
 * Compose reports nothing changed, then resolve an icon and two strings, then remember a
 * SelectionAction wrapping onChange as the click handler and pass everything to a row composable.
 * The community icon is built from vector path data on first use and kept in GeoUtils.groupsIcon,
 * which every later invocation reads instead of rebuilding.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.home.SelectionAction
import app.dodo.dalnetro.ui.ComposeComponents
import icons.AppIcons

/**
 * The strings field is the raw text passed to the translate calls of both branches, and onChange
 * is only ever wrapped, never called here.
 */
class SettingsItemContent3(
    private val kind: Int,
    private val onChange: Function1<*, *>,
    private val strings: String,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Any kind other than 0, including negative values, falls to the community branch.
        when (kind) {
            0 -> {
                // When the change bits equal 16 (bit 0x10 set, bit 0x01 clear) and the composer
                // allows skipping, the previous output is kept and nothing below runs.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return
                }
                val icon = AppIcons.killSwitchIcon()
                val title = KillSwitchStrings.translate(strings, "killSwitchTitle")
                val subtitle = KillSwitchStrings.translate(strings, "killSwitchSubtitle")
                // The replace group scopes the remembered click handler so its slot stays stable
                // for this branch.
                composer.startReplaceGroup(157754765)
                val callbackChanged = composer.changed(onChange)
                var onClick = composer.rememberedValue()
                // A new SelectionAction is made on the first composition, when the slot still
                // holds Composer.Empty, or when onChange is a different instance. Otherwise the
                // stored one is reused, so the row receives the same handler object across
                // recompositions.
                if (callbackChanged || onClick === Composer.Empty) {
                    onClick = SelectionAction(14, onChange)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                // The remembered value is cast back to a no-argument function, and at this point
                // it always holds a SelectionAction.
                AppUiHelpers.IconListItem(icon, title, subtitle, false, null, onClick as Function0<*>, composer, 0, 24)
            }

            else -> {
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return
                }
                // Reads the shared cached icon, where null means no earlier invocation of this
                // branch has built it yet.
                var icon = GeoUtils.groupsIcon
                if (icon == null) {
                    // Build the outlined "Groups" icon once and cache it
                    val builder = androidx.compose.ui.graphics.vector.e_2("Outlined.Groups", false)
                    val fill = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)
                    // Every coordinate of the path stays within 0 to 24 on both axes.
                    val path = androidx.compose.runtime.u.b(4.0f, 13.0f)
                    path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                    path.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                    path.reflectiveCurveToRelative(-2.0f, 0.9f, -2.0f, 2.0f)
                    path.curveTo(2.0f, 12.1f, 2.9f, 13.0f, 4.0f, 13.0f)
                    path.close()
                    path.moveTo(5.13f, 14.1f)
                    path.curveTo(4.76f, 14.04f, 4.39f, 14.0f, 4.0f, 14.0f)
                    path.curveToRelative(-0.99f, 0.0f, -1.93f, 0.21f, -2.78f, 0.58f)
                    path.curveTo(0.48f, 14.9f, 0.0f, 15.62f, 0.0f, 16.43f)
                    path.verticalLineTo(18.0f)
                    path.lineToRelative(4.5f, 0.0f)
                    path.verticalLineToRelative(-1.61f)
                    path.curveTo(4.5f, 15.56f, 4.73f, 14.78f, 5.13f, 14.1f)
                    path.close()
                    path.moveTo(20.0f, 13.0f)
                    path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                    path.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                    path.reflectiveCurveToRelative(-2.0f, 0.9f, -2.0f, 2.0f)
                    path.curveTo(18.0f, 12.1f, 18.9f, 13.0f, 20.0f, 13.0f)
                    path.close()
                    path.moveTo(24.0f, 16.43f)
                    path.curveToRelative(0.0f, -0.81f, -0.48f, -1.53f, -1.22f, -1.85f)
                    path.curveTo(21.93f, 14.21f, 20.99f, 14.0f, 20.0f, 14.0f)
                    path.curveToRelative(-0.39f, 0.0f, -0.76f, 0.04f, -1.13f, 0.1f)
                    path.curveToRelative(0.4f, 0.68f, 0.63f, 1.46f, 0.63f, 2.29f)
                    path.verticalLineTo(18.0f)
                    path.lineToRelative(4.5f, 0.0f)
                    path.verticalLineTo(16.43f)
                    path.close()
                    path.moveTo(16.24f, 13.65f)
                    path.curveToRelative(-1.17f, -0.52f, -2.61f, -0.9f, -4.24f, -0.9f)
                    path.curveToRelative(-1.63f, 0.0f, -3.07f, 0.39f, -4.24f, 0.9f)
                    path.curveTo(6.68f, 14.13f, 6.0f, 15.21f, 6.0f, 16.39f)
                    path.verticalLineTo(18.0f)
                    path.horizontalLineToRelative(12.0f)
                    path.verticalLineToRelative(-1.61f)
                    path.curveTo(18.0f, 15.21f, 17.32f, 14.13f, 16.24f, 13.65f)
                    path.close()
                    path.moveTo(8.07f, 16.0f)
                    path.curveToRelative(0.09f, -0.23f, 0.13f, -0.39f, 0.91f, -0.69f)
                    path.curveToRelative(0.97f, -0.38f, 1.99f, -0.56f, 3.02f, -0.56f)
                    path.reflectiveCurveToRelative(2.05f, 0.18f, 3.02f, 0.56f)
                    path.curveToRelative(0.77f, 0.3f, 0.81f, 0.46f, 0.91f, 0.69f)
                    path.horizontalLineTo(8.07f)
                    path.close()
                    path.moveTo(12.0f, 8.0f)
                    path.curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
                    path.reflectiveCurveToRelative(-0.45f, 1.0f, -1.0f, 1.0f)
                    path.reflectiveCurveToRelative(-1.0f, -0.45f, -1.0f, -1.0f)
                    path.reflectiveCurveTo(11.45f, 8.0f, 12.0f, 8.0f)
                    path.moveTo(12.0f, 6.0f)
                    path.curveToRelative(-1.66f, 0.0f, -3.0f, 1.34f, -3.0f, 3.0f)
                    path.curveToRelative(0.0f, 1.66f, 1.34f, 3.0f, 3.0f, 3.0f)
                    path.reflectiveCurveToRelative(3.0f, -1.34f, 3.0f, -3.0f)
                    path.curveTo(15.0f, 7.34f, 13.66f, 6.0f, 12.0f, 6.0f)
                    path.lineTo(12.0f, 6.0f)
                    path.close()
                    // Once all segments are appended, the node list and fill go to the builder,
                    // and the built result is stored so later compositions skip this whole block.
                    androidx.compose.ui.graphics.vector.e_2.a(builder, path.nodes as ArrayList<*>, 0, fill)
                    icon = builder.b()
                    GeoUtils.groupsIcon = icon
                }
                // The title comes from a composable lookup that needs the composer, while the
                // subtitle is translated from the strings field.
                val title = SettingsComposables.localizedString("our_community", composer)
                val subtitle = CommunityStrings.translate("communitySub", strings)
                // This group key differs from the kill-switch branch, so the two branches keep
                // their remembered handlers in separate slots.
                composer.startReplaceGroup(-955024951)
                val callbackChanged = composer.changed(onChange)
                var onClick = composer.rememberedValue()
                if (callbackChanged || onClick === Composer.Empty) {
                    // The same remember rule as the kill-switch branch applies, using a
                    // SelectionAction built around onChange for this row.
                    onClick = SelectionAction(20, onChange)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                ComposeComponents.ActionRow(icon, title, subtitle, onClick as Function0<*>, composer, 0)
            }
        }
    }
}
