/*
 * Emits one of two Compose layouts, chosen by kind. kind 0 builds a row: a text showing a line
 * count computed from label and value, then a chevron icon. Any other kind builds a column: a
 * header icon, then the label text, then the value text. The instance is invoked with the composer
 * first and a Number second. Each layout opens its node with composer.Z(), fills it through b_2.w
 * and Utils.insertNode, and closes it with composer.p(true).
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.FillElement
import androidx.compose.material3.a3_2
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.UiUtils
import app.dodo.dalnetro.ui.ThemeColors
import app.common.Utils
import icons.GeodataIcons
import units.TextUnits

class SummaryRowContent(
    val label: String,
    val kind: Int,
    val value: String,
) : (Any?, Any?) -> Any {

    /**
     * arg1 must be composer type t and arg2 a Number, or the casts throw ClassCastException.
     */
    public override fun invoke(arg1: Any?, arg2: Any?): Any {
        val composer = arg1 as androidx.compose.runtime.t
        // Only kind 0 takes the row layout; every other value falls through to the column below.
        if (kind == 0) {
            // When the low two bits of arg2 equal 2 and composer.B() is true, only composer.R()
            // runs and nothing is emitted. For example, arg2 = 6 gives 6 and 3 = 2, so it may
            // skip, while arg2 = 7 gives 3 and always builds the row.
            if (((arg2 as Number).toInt() and 3) == 2 && composer.B()) {
                composer.R()
            } else {
                val rowMeasure = androidx.compose.foundation.layout.j_2.a
                val verticalAlignment = androidx.compose.ui.c_2.o
                val rowPolicy = androidx.compose.foundation.layout.C0_2.a(rowMeasure, verticalAlignment, composer, 0x30)
                // composer.P is read before composer.Z(), so it can be compared with composer.L()
                // afterwards.
                val density = composer.P
                val compositionLocals = composer.m()
                val rowLayout = androidx.compose.ui.q.a
                val modifiers = androidx.compose.ui.a_2.c(composer, rowLayout)
                val nodeFactory = androidx.compose.ui.node.m_2.b
                composer.Z()
                if (composer.O) {
                    composer.l(nodeFactory)
                } else {
                    composer.j0()
                }
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.f, rowPolicy)
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.e, compositionLocals)
                val density2 = androidx.compose.ui.node.m_2.g
                // Utils.insertNode runs when composer.O is true or when composer.L() differs from
                // the value read into density.
                if (composer.O || composer.L() != density) {
                    Utils.insertNode(density, composer, density, density2)
                }
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.d, modifiers)
                // The displayed text is the sum of both counts, not the value itself. For example,
                // counts of 2 and 3 show "5".
                val valueLines = UiUtils.countNonBlankLines(label) + UiUtils.countNonBlankLines(value)
                SettingsComposables.styledText(
                    valueLines.toString(),
                    13,
                    androidx.compose.ui.text.font.v_2.m,
                    ThemeColors.getTextColor(),
                    null,
                    null,
                    null,
                    0,
                    null,
                    composer,
                    432,
                    496,
                )
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.m(rowLayout, 4f))
                androidx.compose.material3.S_2.b(
                    SettingsComposables.chevronRightIcon(),
                    null,
                    null,
                    ThemeColors.getTextColor(),
                    composer,
                    48,
                    4,
                )
                // Every path that calls composer.Z() ends with composer.p(true), and the skip path
                // calls neither, so new children belong between the two calls.
                composer.p(true)
            }
            return Unit
        }

        // This is the same low-bit check as in the row branch, here guarding the column.
        if (((arg2 as Number).toInt() and 3) == 2 && composer.B()) {
            composer.R()
        } else {
            val columnRole: FillElement = androidx.compose.foundation.layout.H0_2.a
            val columnAlignment = androidx.compose.ui.c_2.r
            val columnPolicy = androidx.compose.foundation.layout.A_2.a(androidx.compose.foundation.layout.j_2.c, columnAlignment, composer, 0x30)
            val density = composer.P
            val compositionLocals = composer.m()
            val modifiers = androidx.compose.ui.a_2.c(composer, columnRole)
            val nodeFactory = androidx.compose.ui.node.m_2.b
            composer.Z()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.j0()
            }
            androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.f, columnPolicy)
            androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.e, compositionLocals)
            val density2 = androidx.compose.ui.node.m_2.g
            if (composer.O || composer.L() != density) {
                Utils.insertNode(density, composer, density, density2)
            }
            androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.d, modifiers)
            // The header icon and the label use the background color, while the value uses the
            // text color.
            androidx.compose.material3.S_2.b(
                GeodataIcons.headerIcon(),
                null,
                androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 34f),
                ThemeColors.getBackgroundColor(),
                composer,
                432,
                0,
            )
            androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(androidx.compose.ui.q.a, 16f))
            // The label passes sp(19) and v_2.m. The value passes sp(13), v_2.j and
            // fractionalSp(18.9). Both pass k_2(3).
            a3_2.b(
                label,
                null,
                ThemeColors.getBackgroundColor(),
                TextUnits.sp(19),
                null,
                androidx.compose.ui.text.font.v_2.m,
                null,
                0L,
                null,
                androidx.compose.ui.text.style.k_2(3),
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                199680,
                0,
                130514,
            )
            androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(androidx.compose.ui.q.a, 16f))
            a3_2.b(
                value,
                null,
                ThemeColors.getTextColor(),
                TextUnits.sp(13),
                null,
                androidx.compose.ui.text.font.v_2.j,
                null,
                0L,
                null,
                androidx.compose.ui.text.style.k_2(3),
                TextUnits.fractionalSp(18.9),
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                199680,
                6,
                129490,
            )
            composer.p(true)
        }
        // Both kinds return Unit, whether the layout was built or skipped.
        return Unit
    }
}
