package app.dodo.dalnetro

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsOnTheHomeTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertEquals(HomeRoute.HOME, activity.currentScreen())
        // the floating tab bar: Settings opens the settings tab, Home and back lead home again
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Home", "Settings")))
        screen.click("Settings")
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
        screen.click("Home")
        assertEquals(HomeRoute.HOME, activity.currentScreen())
        screen.click("Settings")
        screen.back()
        assertEquals(HomeRoute.HOME, activity.currentScreen())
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

    @Test
    fun opensTheScreenTheIntentAsksFor() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
    }
}
