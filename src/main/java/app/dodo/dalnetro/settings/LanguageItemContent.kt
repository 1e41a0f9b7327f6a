/*
 * Renders one entry of a lazy list of installed apps as a selectable card. invoke reads the app at
 * index from items and treats it as selected when the set held by selectedDelegate contains its
 * packageName. It then emits three nested layout nodes on the composer, each with the same open,
 * set and close sequence, and fills the inner ones with the app icon or a cached fallback vector,
 * the name and package texts, and SettingsIcons.selectionCheck. A click runs a ToggleSetItemAction
 * built from the selection flag, the app and the same delegate.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.LayoutWeightElement
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.ui.ThemeColors
import kotlin.jvm.internal.Lambda

/**
 * Both fields come from the caller; selectedDelegate is read here for the selected state and is
 * also passed into each click action, so every row shares one selection set.
 */
class LanguageItemContent(
    private val items: ArrayList<InstalledApp>,
    private val selectedDelegate: androidx.compose.runtime.n0_2<Set<String>>,
) : Lambda<Unit>(4),
    Function4<androidx.compose.foundation.lazy.b_2, Int, androidx.compose.runtime.m_2, Int, Unit> {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.b_2,
        index: Int,
        composer: androidx.compose.runtime.m_2,
        changed: Int,
    ) {
        // The composer must be an androidx.compose.runtime.t; any other implementation makes this
        // cast throw ClassCastException.
        val composerImpl = composer as androidx.compose.runtime.t
        val changed2: Int
        // When neither bit 2 nor bit 4 is set in changed, the scope bits are filled in here: 4 if
        // composerImpl.g(scope) returns true, else 2. Otherwise the caller's bits are kept as they
        // are.
        if ((changed and 6) == 0) {
            changed2 = (if (composerImpl.g(scope)) 4 else 2) or changed
        } else {
            changed2 = changed
        }

        val changed2Final: Int
        // The same rule applies to the index in bits 16 and 32, using composerImpl.e(index); for
        // example, changed 0 with g true and e false gives 4 or 16 = 20.
        if ((changed and 48) == 0) {
            changed2Final = changed2 or (if (composerImpl.e(index)) 32 else 16)
        } else {
            changed2Final = changed2
        }

        // The second argument is false only when the bits masked by 147 equal 146, meaning 2, 16
        // and 128 are set and 1 is clear. For the 20 above, 20 and 147 is 16, not 146, so it is
        // true. When O returns false, only composerImpl.R() runs.
        if (composerImpl.O(changed2Final and 1, (changed2Final and 147) != 146)) {
            // index must lie in 0 until items.size, since ArrayList.get throws
            // IndexOutOfBoundsException otherwise.
            val app: InstalledApp = this.items.get(index)
            composerImpl.W(355405271)
            // Selection is keyed by packageName, so two entries with the same packageName always
            // show the same state.
            val selected: Boolean = this.selectedDelegate.getValue().contains(app.packageName)
            // This one shape object is passed to both h_2.b and s.i below, so both calls use the
            // same 12f value.
            val shape: p.d_2 = p.e_2.b(12f)
            val modifier = androidx.compose.ui.q.a
            val verticalPadding = 8f

            // Outer box with bottom spacing
            val outerModifier = androidx.compose.foundation.layout.c_2.B(modifier, 0.0f, 0.0f, 0.0f, verticalPadding, 7)
            val columnComposable: androidx.compose.ui.layout.L_2 =
                androidx.compose.foundation.layout.q.d(androidx.compose.ui.c_2.c, false)
            // P is read before Z, and the key-hash setter below runs only when O is true or L()
            // differs from this value. The row and column nodes repeat this exact sequence.
            val boxKeyHash = composerImpl.P
            val compositionLocalMap = composerImpl.m()
            val composedModifier = androidx.compose.ui.a_2.c(composerImpl, outerModifier)
            val nodeConstructor = androidx.compose.ui.node.m_2.b
            composerImpl.Z()
            if (composerImpl.O) {
                composerImpl.l(nodeConstructor)
            } else {
                composerImpl.j0()
            }

            // These four setter values are read once and reused for the row and column nodes
            // below.
            val setMeasurePolicy = androidx.compose.ui.node.m_2.f
            androidx.compose.runtime.b_2.w(composerImpl, setMeasurePolicy, columnComposable)
            val setLocalMap = androidx.compose.ui.node.m_2.e
            androidx.compose.runtime.b_2.w(composerImpl, setLocalMap, compositionLocalMap)
            val setKeyHash = androidx.compose.ui.node.m_2.g
            if (composerImpl.O || composerImpl.L() != boxKeyHash) {
                B.c_2.u(boxKeyHash, composerImpl, boxKeyHash, setKeyHash)
            }
            val setModifier = androidx.compose.ui.node.m_2.d
            androidx.compose.runtime.b_2.w(composerImpl, setModifier, composedModifier)

            val backgroundColor = if (selected) {
                ThemeColors.getDisabledColor()
            } else {
                ThemeColors.getSecondaryColor()
            }

            // Selected entries get a border color from t.b with 0.5f and the background color;
            // unselected ones use the pressed color.
            val borderColor = if (selected) {
                androidx.compose.ui.graphics.t.b(0.5f, ThemeColors.getBackgroundColor())
            } else {
                ThemeColors.getPressedColor()
            }

            // The modifier chain is built inside out: h_2.b with the shape on H0_2.a, then s.g
            // with backgroundColor and A_2.a, then s.i with 2f, borderColor and shape.
            val cardModifier = androidx.compose.foundation.s.i(
                androidx.compose.foundation.s.g(
                    androidx.compose.ui.draw.h_2.b(androidx.compose.foundation.layout.H0_2.a, shape),
                    backgroundColor,
                    androidx.compose.ui.graphics.A_2.a,
                ),
                2f,
                borderColor,
                shape,
            )

            // Remembered click action, recreated when the selection or the app changes
            composerImpl.W(409157221)
            // Kotlin's or on Booleans evaluates both sides, so h(selected) and i(app) are both
            // called on every pass; with || the i call would be left out whenever h returns true.
            val inputsChanged = composerImpl.h(selected) or composerImpl.i(app)
            var remembered = composerImpl.L()
            // A new action is created and stored with g0 when either input changed or L() returned
            // l_2.a. Otherwise the stored object is reused.
            if (inputsChanged || remembered === androidx.compose.runtime.l_2.a) {
                remembered = ToggleSetItemAction(selected, app, this.selectedDelegate)
                composerImpl.g0(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composerImpl.p(false)

            // onClick is attached through s.n with false, two nulls and 7, and the result is
            // passed to H0_2.e with 72f.
            val clickableModifier = androidx.compose.foundation.layout.H0_2.e(
                androidx.compose.foundation.s.n(cardModifier, false, null, null, onClick, 7),
                72f,
                0.0f,
                2,
            )
            val horizontalPadding = 16f
            // horizontalPadding is reused as the text column's padding below, so changing it moves
            // both.
            val modifier2 = androidx.compose.foundation.layout.c_2.B(clickableModifier, horizontalPadding, 0.0f, 24f, 0.0f, 10)

            // Row: icon, texts and selection mark
            val rowComposable: androidx.compose.foundation.layout.E0_2 = androidx.compose.foundation.layout.C0_2.a(
                androidx.compose.foundation.layout.j_2.a,
                androidx.compose.ui.c_2.o,
                composerImpl,
                48,
            )
            val rowKeyHash = composerImpl.P
            val compositionLocalMap2 = composerImpl.m()
            val composedModifier2 = androidx.compose.ui.a_2.c(composerImpl, modifier2)
            composerImpl.Z()
            if (composerImpl.O) {
                composerImpl.l(nodeConstructor)
            } else {
                composerImpl.j0()
            }

            androidx.compose.runtime.b_2.w(composerImpl, setMeasurePolicy, rowComposable)
            androidx.compose.runtime.b_2.w(composerImpl, setLocalMap, compositionLocalMap2)
            if (composerImpl.O || composerImpl.L() != rowKeyHash) {
                B.c_2.u(rowKeyHash, composerImpl, rowKeyHash, setKeyHash)
            }
            androidx.compose.runtime.b_2.w(composerImpl, setModifier, composedModifier2)

            val appIcon: androidx.compose.ui.graphics.C_2? = app.icon
            composerImpl.W(-948616930)
            // image is Unit when app.icon is non-null and was passed to s.d with a 28f size, and
            // null otherwise; it only records whether an icon was drawn.
            val image: Unit? = if (appIcon == null) {
                null
            } else {
                androidx.compose.foundation.s.d(
                    appIcon,
                    null,
                    androidx.compose.foundation.layout.H0_2.i(modifier, 28f),
                    null,
                    composerImpl,
                    432,
                    248,
                )
                Unit
            }

            composerImpl.p(false)
            composerImpl.W(-948617119)
            // The fallback vector is drawn only when app.icon is null.
            if (image == null) {
                // Fallback "apps" icon, built once and cached
                val cachedIcon = SettingsComposables.cachedIcon4
                    ?: run {
                        // The path data is added to builder with fill before b() is called. The
                        // result is stored in SettingsComposables.cachedIcon4, which every row and
                        // any other reader of that field then shares.
                        val builder = androidx.compose.ui.graphics.vector.e_2("Filled.Apps", false)
                        val fillType = androidx.compose.ui.graphics.vector.E_2.a
                        val fill = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b)

                        val pathBuilder = i2.c_2(29)
                        pathBuilder.y(4.0f, 8.0f)
                        pathBuilder.q(4.0f)
                        pathBuilder.s(8.0f, 4.0f)
                        pathBuilder.s(4.0f, 4.0f)
                        pathBuilder.J(4.0f)
                        pathBuilder.d()
                        pathBuilder.y(10.0f, 20.0f)
                        pathBuilder.q(4.0f)
                        pathBuilder.J(-4.0f)
                        pathBuilder.q(-4.0f)
                        pathBuilder.J(4.0f)
                        pathBuilder.d()
                        pathBuilder.y(4.0f, 20.0f)
                        pathBuilder.q(4.0f)
                        pathBuilder.J(-4.0f)
                        pathBuilder.s(4.0f, 16.0f)
                        pathBuilder.J(4.0f)
                        pathBuilder.d()
                        pathBuilder.y(4.0f, 14.0f)
                        pathBuilder.q(4.0f)
                        pathBuilder.J(-4.0f)
                        pathBuilder.s(4.0f, 10.0f)
                        pathBuilder.J(4.0f)
                        pathBuilder.d()
                        pathBuilder.y(10.0f, 14.0f)
                        pathBuilder.q(4.0f)
                        pathBuilder.J(-4.0f)
                        pathBuilder.q(-4.0f)
                        pathBuilder.J(4.0f)
                        pathBuilder.d()
                        pathBuilder.y(16.0f, 4.0f)
                        pathBuilder.J(4.0f)
                        pathBuilder.q(4.0f)
                        pathBuilder.s(20.0f, 4.0f)
                        pathBuilder.q(-4.0f)
                        pathBuilder.d()
                        pathBuilder.y(10.0f, 8.0f)
                        pathBuilder.q(4.0f)
                        pathBuilder.s(14.0f, 4.0f)
                        pathBuilder.q(-4.0f)
                        pathBuilder.J(4.0f)
                        pathBuilder.d()
                        pathBuilder.y(16.0f, 14.0f)
                        pathBuilder.q(4.0f)
                        pathBuilder.J(-4.0f)
                        pathBuilder.q(-4.0f)
                        pathBuilder.J(4.0f)
                        pathBuilder.d()
                        pathBuilder.y(16.0f, 20.0f)
                        pathBuilder.q(4.0f)
                        pathBuilder.J(-4.0f)
                        pathBuilder.q(-4.0f)
                        pathBuilder.J(4.0f)
                        pathBuilder.d()

                        androidx.compose.ui.graphics.vector.e_2.a(builder, pathBuilder.f as ArrayList<*>, 0, fill)
                        builder.b().also {
                            SettingsComposables.cachedIcon4 = it
                        }
                    }

                androidx.compose.material3.S_2.b(
                    cachedIcon,
                    null,
                    null,
                    ThemeColors.getTextColor(),
                    composerImpl,
                    48,
                    4,
                )
            }

            composerImpl.p(false)
            if (!(1.0f > 0.0)) {
                o.a_2.a("invalid weight; must be greater than zero")
            }
            // LayoutWeightElement with weight 1.0f and fill true gives the text column the row
            // width left beside the icon and the check, padded by 16f and 8f.
            val textModifier = androidx.compose.foundation.layout.c_2.y(
                LayoutWeightElement(1.0f, true),
                horizontalPadding,
                verticalPadding,
            )
            val textColumn: androidx.compose.foundation.layout.C_2 = androidx.compose.foundation.layout.A_2.a(
                androidx.compose.foundation.layout.j_2.c,
                androidx.compose.ui.c_2.q,
                composerImpl,
                0,
            )
            val columnKeyHash = composerImpl.P
            val compositionLocalMap3 = composerImpl.m()
            val composedModifier3 = androidx.compose.ui.a_2.c(composerImpl, textModifier)
            composerImpl.Z()
            if (composerImpl.O) {
                composerImpl.l(nodeConstructor)
            } else {
                composerImpl.j0()
            }

            androidx.compose.runtime.b_2.w(composerImpl, setMeasurePolicy, textColumn)
            androidx.compose.runtime.b_2.w(composerImpl, setLocalMap, compositionLocalMap3)
            if (composerImpl.O || composerImpl.L() != columnKeyHash) {
                B.c_2.u(columnKeyHash, composerImpl, columnKeyHash, setKeyHash)
            }
            androidx.compose.runtime.b_2.w(composerImpl, setModifier, composedModifier3)
            // The app name is drawn at 14 with v_2.k and the default color, then the package name
            // at 12 with ThemeColors.getTextColor().
            SettingsComposables.styledText(
                app.name,
                14,
                androidx.compose.ui.text.font.v_2.k,
                0L,
                null,
                null,
                null,
                0,
                null,
                composerImpl,
                432,
                504,
            )
            SettingsComposables.styledText(
                app.packageName,
                12,
                null,
                ThemeColors.getTextColor(),
                null,
                null,
                null,
                0,
                null,
                composerImpl,
                48,
                500,
            )
            // Each p(true) closes one node opened by Z, innermost first: the text column here,
            // then the row after the check, then the outer box. The final p(false) closes the W
            // group opened before the selection lookup.
            composerImpl.p(true)
            SettingsIcons.selectionCheck(selected, composerImpl, 0)
            composerImpl.p(true)
            composerImpl.p(true)
            composerImpl.p(false)
        } else {
            // This runs only when composerImpl.O returns false for the computed bits.
            composerImpl.R()
        }
    }
}
