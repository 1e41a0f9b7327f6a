package app.dodo.dalnetro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsOnTheHomeScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertEquals(HomeRoute.HOME, activity.currentScreen())
        val texts = screen.texts()
        assertTrue(texts.toString(), "Example APP" in texts)
    }

    @Test
    fun backReturnsEachScreenToItsParent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        // SETTINGS is a tab of the home body: back leads home
        activity.navigateTo(HomeRoute.SETTINGS)
        screen.settle()
        screen.back()
        assertEquals(HomeRoute.HOME, activity.currentScreen())
        // a screen under ADVANCED goes there, then on to SETTINGS and HOME
        activity.navigateTo(HomeRoute.PING)
        screen.settle()
        screen.back()
        assertEquals(HomeRoute.ADVANCED, activity.currentScreen())
        screen.back()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
        screen.back()
        assertEquals(HomeRoute.HOME, activity.currentScreen())
        // on HOME back is not handled by the root and the activity finishes
        screen.back()
        assertTrue(activity.isFinishing)
    }
}
