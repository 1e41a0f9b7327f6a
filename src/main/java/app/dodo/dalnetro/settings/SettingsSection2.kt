/*
 * Supplies the small composable pieces of a settings list, chosen by variant: body text in the
 * secondary text color, vertical gaps of 20f, 16f or 12f, localized section titles, a slider thumb
 * and a slider track. Every call to invoke casts its three arguments to the types the chosen
 * branch needs. It may then set bits in the incoming changed flags and may return early without
 * emitting anything; otherwise it emits its content through the composer it was given. The
 * companion holds one shared instance for each text, gap and title variant, while the thumb (17)
 * and the track (any other number) have none.
 */
package app.dodo.dalnetro.settings

import androidx.compose.material3.I2_2
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.ThemeLabels
import app.common.Utils
import functions.ContentFunction
import functions.UnaryFunction
import ranges.FloatBounds
import shape.CommonShapes

/**
 * variant is the only field and is never reassigned, so a given instance always takes the same
 * branch of invoke, and any variant outside 0 to 17, negatives included, falls through to the
 * track branch.
 */
class SettingsSection2(@JvmField val variant: Int) : ContentFunction {

    /**
     * arg is a String for 0 and 1, a foundation.lazy b_2 for 2 to 16, and an I2_2 for 17 and the
     * rest; composerArg must be an m_2 and changedArg a Number. A null or a wrong type makes the
     * cast throw before anything is emitted.
     */
    override fun invoke(arg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        // modifier is the base that every gap value and both thumb sizes are applied to; the track
        // branch starts from H0_2.a instead.
        val modifier = androidx.compose.ui.q.a
        when (variant) {
            0 -> {
                val text = arg as String
                val composer = composerArg as androidx.compose.runtime.m_2
                var changed = (changedArg as Number).toInt()
                // text is checked with g only when the caller left the bits under mask 6 clear:
                // true ORs in 4 and false ORs in 2. For example, changed 0 with g true becomes 4,
                // while a changed of 2 is kept as it is.
                if ((changed and 6) == 0) {
                    changed = changed or if ((composer as androidx.compose.runtime.t).g(text)) 4 else 2
                }
                // Skipping needs the bits under 0x13 to equal 18 exactly, which means bit 0 is
                // clear and bits 1 and 4 are set; only then, with B() true, is R() called and
                // nothing drawn. For example, 4 masks to 4 and the text is drawn, but 18 masks to
                // 18 and may skip.
                if ((changed and 0x13) == 18) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                // Only the text's own bits (changed and 0xe) are passed on, with the fixed bits
                // 0x6030 added, together with the fixed values 14 and 1.45f and the current
                // secondary text color.
                SettingsComposables.styledText(text, 14, null, ThemeColors.getSecondaryTextColor(), 1.45f, null, null, 0, null, composer,
                        (changed and 0xe) or 0x6030, 484)
                return Unit
            }
            1 -> {
                // The steps and arguments are identical to variant 0, so DESCRIPTION_TEXT and
                // HINT_TEXT render the same way, and editing one branch leaves the other as it
                // was.
                val text = arg as String
                val composer = composerArg as androidx.compose.runtime.m_2
                var changed = (changedArg as Number).toInt()
                if ((changed and 6) == 0) {
                    changed = changed or if ((composer as androidx.compose.runtime.t).g(text)) 4 else 2
                }
                if ((changed and 0x13) == 18) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                SettingsComposables.styledText(text, 14, null, ThemeColors.getSecondaryTextColor(), 1.45f, null, null, 0, null, composer,
                        (changed and 0xe) or 0x6030, 484)
                return Unit
            }
            // The gap branches 2 to 8, 10, 11, 13, 14 and 16 differ only in the value given to
            // H0_2.c: 20f here, 16f in 11 and 14, and 12f in all the others.
            2 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                // Here the flags are read but never changed, and the body skips only when the bits
                // under 0x11 equal 16 and B() is true. Any call with bit 0 set, such as 17, always
                // emits.
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                // What is emitted depends only on the fixed value and modifier, never on the
                // contents of arg.
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 20f))
                return Unit
            }
            3 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 12f))
                return Unit
            }
            4 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 12f))
                return Unit
            }
            5 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 12f))
                return Unit
            }
            6 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 12f))
                return Unit
            }
            7 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 12f))
                return Unit
            }
            8 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 12f))
                return Unit
            }
            9 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                // The title is fetched by its key on each call that is not skipped and then handed
                // to sectionTitle with flags 0.
                ThemeLabels.sectionTitle(SettingsComposables.localizedString("appearance_theme", composer), composer, 0)
                return Unit
            }
            10 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 12f))
                return Unit
            }
            11 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                // This 16f gap is the same as the one in variant 14.
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 16f))
                return Unit
            }
            12 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                // This follows the appearance title's pattern with the
                // "settings_section_connection" key.
                ThemeLabels.sectionTitle(SettingsComposables.localizedString("settings_section_connection", composer), composer, 0)
                return Unit
            }
            13 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 12f))
                return Unit
            }
            14 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 16f))
                return Unit
            }
            15 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                // This follows the appearance title's pattern with the "settings" key.
                ThemeLabels.sectionTitle(SettingsComposables.localizedString("settings", composer), composer, 0)
                return Unit
            }
            16 -> {
                arg as androidx.compose.foundation.lazy.b_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                androidx.compose.foundation.layout.c_2.g(composer, androidx.compose.foundation.layout.H0_2.c(modifier, 12f))
                return Unit
            }
            17 -> {
                // Slider thumb: a bordered circle centered in a 40dp box
                arg as I2_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                val boxModifier = androidx.compose.foundation.layout.H0_2.i(modifier, 40f)
                // measurePolicy is built from c_2.i with false and is written to the node below
                // under m_2.f.
                val measurePolicy = androidx.compose.foundation.layout.q.d(androidx.compose.ui.c_2.i, false)
                val composerImpl = composer as androidx.compose.runtime.t
                // The hash and m() are read before Z(), so the hash can be compared against L()
                // once the node is open.
                val compositeKeyHash = composerImpl.P
                val localMap = composerImpl.m()
                val materializedModifier = androidx.compose.ui.a_2.c(composer, boxModifier)
                val factory = androidx.compose.ui.node.m_2.b
                // Z() runs before the node is made and p(true) runs after the circle, bracketing
                // the box's property writes and its single child.
                composerImpl.Z()
                // When O is true, l is called with factory; otherwise j0() is called, so m_2.b is
                // used only on the O path.
                if (composerImpl.O) {
                    composerImpl.l(factory)
                } else {
                    composerImpl.j0()
                }
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.f, measurePolicy)
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.e, localMap)
                val setCompositeKeyHash = androidx.compose.ui.node.m_2.g
                // insertNode runs on the O path, or when L() returns something other than the hash
                // read earlier, and it receives compositeKeyHash twice along with m_2.g.
                if (composerImpl.O || composerImpl.L() != compositeKeyHash) {
                    Utils.insertNode(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
                }
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.d, materializedModifier)
                val circleModifier = androidx.compose.foundation.layout.H0_2.i(modifier, 20f)
                val circle = CommonShapes.circle
                // The 20f modifier is wrapped first by h_2.i with 1f and the circle shape, then by
                // s.g with the accent color and the same shape, and the result is the box's only
                // child.
                androidx.compose.foundation.layout.q.a(androidx.compose.foundation.s.g(androidx.compose.ui.draw.h_2.i(circleModifier,
                        1f, circle, 0L, 0L, 28), ThemeColors.getAccentColor(), circle), composer, 0)
                composerImpl.p(true)
                return Unit
            }
            else -> {
                // Slider track drawn on a canvas from the current value fraction
                val state = arg as I2_2
                val composer = composerArg as androidx.compose.runtime.m_2
                val changed = (changedArg as Number).toInt()
                // The range is read from state.c before the flags are settled but is cast to
                // FloatBounds only after the skip check, and a different type throws
                // ClassCastException there.
                val valueRange = state.c
                // When the bits under 6 are clear, bit 8 chooses the check: clear uses g(state)
                // and set uses i(state). True ORs in 4 and false ORs in 2, so changed 8 with i
                // true becomes 12.
                val dirty = if ((changed and 6) == 0) {
                    changed or (if (if ((changed and 8) == 0) (composer as androidx.compose.runtime.t).g(state)
                    else (composer as androidx.compose.runtime.t).i(state)) 4 else 2)
                } else {
                    changed
                }
                // This is the same skip rule as in the text branches, applied to dirty: the bits
                // under 0x13 must equal 18 and B() must return true.
                if ((dirty and 0x13) == 18) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }
                val bounds = valueRange as FloatBounds
                val end = bounds.end
                val start = bounds.start
                val span = end - start
                // fraction places the current value from state.d.h() between start and end and is
                // kept within 0..1. For example, start 0, end 10 and value 2.5 give 0.25, value 12
                // clamps to 1, and a span of zero or less gives 0 without dividing.
                val fraction = if (!(span <= 0.0f)) AppUiHelpers.clamp((state.d.h() - start) / span, 0.0f, 1.0f) else 0.0f
                val activeColor = ThemeColors.getAccentColor()
                val stable = SettingsColors.stable
                // trackColor follows ThemeColors.isDark(), so a theme switch changes it and,
                // through the checks below, leads to a new drawer.
                val trackColor = androidx.compose.ui.graphics.A_2.d(if (ThemeColors.isDark()) 4279374354L else 4294967295L)
                val disabledActiveColor = androidx.compose.ui.graphics.t.b(0.38f, ThemeColors.getPrimaryColor())
                val disabledInactiveColor = androidx.compose.ui.graphics.t.b(0.38f, SettingsColors.getInactiveColor())
                // The track modifier starts from H0_2.a rather than modifier and gets 6f from
                // H0_2.c.
                val trackModifier = androidx.compose.foundation.layout.H0_2.c(androidx.compose.foundation.layout.H0_2.a, 6f)
                val composerImpl = composer as androidx.compose.runtime.t
                // W with its fixed key and the p(false) call below bracket the cached drawer
                // lookup, so the two must stay in place together.
                composerImpl.W(420121189)
                // Kotlin's Boolean or does not short-circuit, so d(fraction), e(8) and every f
                // call run on each pass even after one of them has returned true.
                val invalid = composerImpl.d(fraction) or composerImpl.f(trackColor) or composerImpl.f(activeColor)
                val invalidAll = composerImpl.e(8) or invalid or composerImpl.f(disabledActiveColor) or composerImpl.f(disabledInactiveColor)
                var onDraw = composerImpl.L()
                // A new ProgressRingDrawer is built and stored with g0 when any check returned
                // true or L() returned l_2.a. Otherwise the stored object is reused, so an
                // unchanged fraction and unchanged colors keep the same drawer.
                if (invalidAll || onDraw == androidx.compose.runtime.l_2.a) {
                    onDraw = ProgressRingDrawer(fraction, trackColor, activeColor, disabledActiveColor, disabledInactiveColor)
                    composerImpl.g0(onDraw)
                }
                // Whatever L() returned, or what was just built, must be a UnaryFunction, or this
                // cast throws.
                val drawBlock = onDraw as UnaryFunction
                composerImpl.p(false)
                // The cached block and the 6f track modifier go to s.b with flags 6, after the
                // bracket above has been closed.
                androidx.compose.foundation.s.b(trackModifier, drawBlock, composerImpl, 6)
                return Unit
            }
        }
    }

    /**
     * There is one shared instance for each variant from 0 to 16, and the spacer names give the
     * gap value plus a running count, so SPACER_12_THIRD is variant 5. The thumb and the track
     * have no entry and are made through the constructor.
     */
    companion object {
        @JvmField val DESCRIPTION_TEXT = SettingsSection2(0)
        @JvmField val HINT_TEXT = SettingsSection2(1)
        @JvmField val SPACER_20 = SettingsSection2(2)
        @JvmField val SPACER_12_FIRST = SettingsSection2(3)
        @JvmField val SPACER_12_SECOND = SettingsSection2(4)
        @JvmField val SPACER_12_THIRD = SettingsSection2(5)
        @JvmField val SPACER_12_FOURTH = SettingsSection2(6)
        @JvmField val SPACER_12_FIFTH = SettingsSection2(7)
        @JvmField val SPACER_12_SIXTH = SettingsSection2(8)
        @JvmField val APPEARANCE_THEME_HEADER = SettingsSection2(9)
        @JvmField val SPACER_12_SEVENTH = SettingsSection2(10)
        @JvmField val SPACER_16_FIRST = SettingsSection2(11)
        @JvmField val CONNECTION_SECTION_HEADER = SettingsSection2(12)
        @JvmField val SPACER_12_EIGHTH = SettingsSection2(13)
        @JvmField val SPACER_16_SECOND = SettingsSection2(14)
        @JvmField val SETTINGS_HEADER = SettingsSection2(15)
        @JvmField val SPACER_12_NINTH = SettingsSection2(16)
    }
}
