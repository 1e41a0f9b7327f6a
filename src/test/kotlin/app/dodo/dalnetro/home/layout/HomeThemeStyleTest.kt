package app.dodo.dalnetro.home.layout

import app.layout.AppLayout
import app.layout.BackgroundMode
import app.layout.CornerStyle
import app.layout.PatternSpec
import app.layout.ThemePreset
import app.layout.TypefaceStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How a provider's layout becomes the home screen's mode, colors and gradient. */
class HomeThemeStyleTest {

    private fun layout(background: ThemePreset, accent: String = "#0a84ff", accentDark: String? = null) = AppLayout(
        accent, "#5e5ce6", accentDark, null, background, PatternSpec.DEFAULT,
        BackgroundMode.GLASS, null, CornerStyle.ROUND, TypefaceStyle.ROUNDED,
        false, emptyList(), null, emptyList(),
    )

    @Test
    fun systemPresetFollowsTheSystemAndLightPresetsStayLight() {
        assertEquals(true, HomeThemeStyle(layout(ThemePreset.SYSTEM), true, null).isDark)
        assertEquals(false, HomeThemeStyle(layout(ThemePreset.LIGHT), true, null).isDark)
        assertEquals(false, HomeThemeStyle(layout(ThemePreset.SAKURA), true, null).isDark)
        assertEquals(true, HomeThemeStyle(layout(ThemePreset.OCEAN), false, null).isDark)
    }

    @Test
    fun darkModeTakesTheDarkAccentOrLightensANearBlackOne() {
        assertEquals("#112233", HomeThemeStyle(layout(ThemePreset.DARK, accentDark = "#112233"), false, null).primaryText)
        assertEquals("#e0e0e0", HomeThemeStyle(layout(ThemePreset.DARK, accent = "#000000"), false, null).primaryText)
        assertEquals("#0a84ff", HomeThemeStyle(layout(ThemePreset.LIGHT), false, null).primaryText)
    }

    @Test
    fun aLastStopPastTheEndIsCappedToTheColorAtTheEnd() {
        val stops = HomeThemeStyle(layout(ThemePreset.OCEAN), false, null).gradientStops!!
        assertEquals(listOf(0f, 0.45f, 0.75f, 1f), stops.map { it.first })
        assertEquals(parseHexColor("#1489a6", 1f), stops.last().second)
        assertNull(HomeThemeStyle(layout(ThemePreset.SOLID_DARK), false, null).gradientStops)
    }
}
