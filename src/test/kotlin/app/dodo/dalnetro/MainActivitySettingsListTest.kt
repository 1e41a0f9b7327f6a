package app.dodo.dalnetro

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings list on the Settings tab: a row opens its page, a switch is stored. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivitySettingsListTest {
    @Test
    fun settingsTabListsTheSectionsAndOpensThem() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Settings")
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("General", "Connect on launch", "Ping settings", "Network", "Privacy policy", "Language")))
        // the connect-on-launch switch is stored
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        activity.setAutoConnectOnLaunch(true)
        assertEquals(true, prefs.all["flutter.dodo.android.auto_connect_on_launch.v1"])
        // rows open their pages; back goes to the page's parent
        screen.click("Tunnel MTU and IPv4/IPv6 preference")
        assertEquals(HomeRoute.NETWORK, activity.currentScreen())
        assertTrue(screen.texts().toString(), screen.texts().contains("Tunnel MTU"))
        screen.back()
        assertEquals(HomeRoute.ADVANCED, activity.currentScreen())
        activity.navigateTo(HomeRoute.SETTINGS)
        screen.settle()
        screen.click("Language")
        assertEquals(HomeRoute.LANGUAGE, activity.currentScreen())
        screen.back()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
    }
}
