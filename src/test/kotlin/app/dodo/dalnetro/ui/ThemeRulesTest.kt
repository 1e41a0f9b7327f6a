package app.dodo.dalnetro.ui

import androidx.compose.ui.graphics.Color
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import theme.ColorMath

/** The colour rules the root theme and the home top bar rest on. */
class ThemeRulesTest {

    @After
    fun restore() {
        ThemeColors.darkState.value = true
    }

    @Test
    fun appColorsFollowTheDarkFlag() {
        ThemeColors.darkState.value = true
        assertEquals(Color.Black, AppColors.background())
        assertEquals(Color.White, AppColors.foreground())
        assertEquals(Color(0xFF1C1C1E), AppColors.surface())
        ThemeColors.darkState.value = false
        assertEquals(Color.White, AppColors.background())
        assertEquals(Color.Black, AppColors.foreground())
        assertEquals(Color(0xFFF2F2F7), AppColors.surface())
    }

    @Test
    fun darkLayoutColourIsPickedOnlyInDarkMode() {
        assertEquals("#111111", ColorMath.pick("#ffffff", "#111111", true))
        assertEquals("#ffffff", ColorMath.pick("#ffffff", "#111111", false))
        assertEquals("#ffffff", ColorMath.pick("#ffffff", null, true))
    }

    @Test
    fun linearRgbUndoesTheSrgbCurve() {
        assertArrayEquals(doubleArrayOf(1.0, 0.0, 0.0), ColorMath.linearRgb("#ff0000"), 1e-9)
        assertEquals(0.2158605, ColorMath.linearRgb("808080")!![1], 1e-6)
        assertNull(ColorMath.linearRgb("#fff"))
        assertNull(ColorMath.linearRgb("#gggggg"))
        assertNull(ColorMath.linearRgb(null))
    }
}
