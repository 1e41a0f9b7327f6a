package app.dodo.dalnetro

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The kill switch page (from the advanced page) opens the system VPN settings; the privacy page shows the policy. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityKillSwitchPrivacyTest {
    @Test
    fun killSwitchOpensSystemVpnSettingsAndPrivacyShowsThePolicy() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "ADVANCED")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Kill Switch")
        assertEquals(HomeRoute.VPN, activity.currentScreen())
        screen.click("Open VPN settings")
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        screen.back()
        assertEquals(HomeRoute.ADVANCED, activity.currentScreen())
        screen.back()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
        screen.click("Privacy policy")
        assertEquals(HomeRoute.PRIVACY, activity.currentScreen())
        assertTrue(screen.texts().toString(), screen.texts().any { it.contains("We do not sell app data") })
        screen.back()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
    }
}
