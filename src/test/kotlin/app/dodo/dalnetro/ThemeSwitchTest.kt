package app.dodo.dalnetro

import android.content.Intent
import app.dodo.dalnetro.ui.ThemeColors
import app.profile.ProfileMigrator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The theme switch of the settings list stores themeMode, and the next start applies it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ThemeSwitchTest {
    @After
    fun dark() {
        ThemeColors.darkState.value = true
    }

    @Test
    fun theSwitchStoresTheThemeAndTheNextStartAppliesIt() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertTrue(screen.texts().toString(), "Dark theme" in screen.texts())
        assertTrue(ThemeColors.isDark())
        // the first switch is connect-on-launch, the second the theme
        screen.toggle(1)
        assertFalse(ThemeColors.isDark())
        activity.executor.submit {}.get()
        assertEquals("light", ProfileMigrator(activity, 14).getString("themeMode"))
        ThemeColors.darkState.value = true
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(ThemeColors.isDark())
    }
}
