package app.dodo.dalnetro

import app.layout.AppLayout
import app.layout.AppLayoutResponse
import app.layout.BackgroundMode
import app.layout.CornerStyle
import app.layout.PatternSpec
import app.layout.ThemePreset
import app.layout.TypefaceStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenStartTest {
    @Test
    fun showsTheHomeBodyWithoutAProviderLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        // no provider layout is held on first start: the app's own layout draws the home body
        assertEquals(null, activity.layoutResponse.value)
        val texts = screen.texts()
        assertTrue(texts.toString(), "Example APP" in texts)
        assertTrue(texts.toString(), "Tap to connect" in texts)
        assertTrue(texts.toString(), activity.getString(R.string.home_no_keys_title) in texts)
    }

    @Test
    fun showsTheHomeScreenWithAProviderLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertEquals(HomeRoute.HOME, activity.currentScreen())
        // a provider layout: the home screen draws with it
        activity.layoutResponse.value = AppLayoutResponse("provider", 1, AppLayout(
            "#0a84ff", "#5e5ce6", null, null, ThemePreset.entries.first(), PatternSpec.DEFAULT,
            BackgroundMode.entries.first(), null, CornerStyle.ROUND, TypefaceStyle.entries.first(),
            false, emptyList(), null, emptyList(),
        ), null)
        screen.settle()
        val texts = screen.texts()
        // the title the first-start profile gives and the add-a-key prompt
        assertTrue(texts.toString(), "Example APP" in texts)
        assertTrue(texts.toString(), activity.getString(R.string.home_no_keys_title) in texts)
        // the settings button leads to the settings tab
        screen.click("Settings")
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
    }
}
