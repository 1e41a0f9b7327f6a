package app.dodo.dalnetro

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The advanced page: its switches are stored, the fastest-server row follows connect on launch, rows open pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityAdvancedSettingsTest {
    @Test
    fun advancedPageStoresItsSwitchesAndOpensPages() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "ADVANCED")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Advanced", "Connect on launch", "Server failover", "Kill Switch")))
        assertFalse(screen.texts().contains("Fastest server"))
        screen.click("Connect on launch")
        assertEquals(true, prefs.all["flutter.dodo.android.auto_connect_on_launch.v1"])
        screen.click("Fastest server")
        assertEquals(true, prefs.all["flutter.dodo.android.auto_connect_fastest.v1"])
        screen.click("Server failover")
        assertEquals(true, prefs.all["flutter.failover_enabled"])
        screen.click("Server failover")
        assertEquals(false, prefs.all["flutter.failover_enabled"])
        // a page under ADVANCED goes back to it; ADVANCED goes back to the settings list
        screen.click("Tunnel MTU and IPv4/IPv6 preference")
        assertEquals(HomeRoute.NETWORK, activity.currentScreen())
        screen.back()
        assertEquals(HomeRoute.ADVANCED, activity.currentScreen())
        screen.back()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
    }
}
