package app.dodo.dalnetro

import androidx.core.view.WindowInsetsControllerCompat
import app.dodo.dalnetro.ui.ThemeColors
import app.layout.AppLayoutResponse
import app.layout.ThemePreset
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** On the dark theme the home's status bar icons follow the layout's style: dark icons on a light preset. */
@RunWith(RobolectricTestRunner::class)
class StatusBarThemeTest {
    @Test
    fun statusBarIconsFollowTheHomeStyle() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        assertFalse(bars.isAppearanceLightStatusBars)
        // a provider layout on the light preset, published at once while a fetch is pending
        val store = activity.blockManager().cacheStore
        synchronized(store.lock) { store.activeFetches.add("s1") }
        val light = AppLayoutResponse.DEFAULT.layout.copy(background = ThemePreset.LIGHT)
        activity.layoutResponse.value = AppLayoutResponse("provider", 1, light, null)
        screen.settle()
        synchronized(store.lock) { store.activeFetches.remove("s1") }
        assertTrue(bars.isAppearanceLightStatusBars)
    }

    @Test
    fun aSwitchToTheDarkThemeReachesTheEffect() {
        ThemeColors.darkState.value = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        assertTrue(bars.isAppearanceLightStatusBars)
        ThemeColors.darkState.value = true
        screen.settle()
        assertFalse(bars.isAppearanceLightStatusBars)
    }
}
