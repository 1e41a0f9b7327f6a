package app.dodo.dalnetro

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.storage.FlutterPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The apps page lists the installed apps, stores the chosen ones for the next connect (MainActivity.startVpn passes them as the tunnel's blocked apps). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivitySplitTunnelTest {
    @Test
    fun chosenAppsAreStored() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // one user app and one system app; a phone lists only the user app
        for ((name, system) in listOf("org.example.browser" to false, "org.example.system" to true)) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply {
                    packageName = name
                    nonLocalizedLabel = if (system) "System Tool" else "Example Browser"
                    flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
                }
            })
        }
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Apps in the tunnel")
        assertEquals(HomeRoute.SPLIT_TUNNEL, activity.currentScreen())
        repeat(50) { if ("Example Browser" !in screen.texts()) { Thread.sleep(20); screen.settle() } }
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Example Browser", "org.example.browser")))
        assertTrue("System Tool" !in screen.texts())
        screen.click("Example Browser")
        screen.click("Save")
        assertEquals(listOf("org.example.browser"), FlutterPrefs(activity, 0).getStringList("enabled_apps"))
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
        assertEquals(setOf("org.example.browser"), activity.enabledApps())
    }
}
