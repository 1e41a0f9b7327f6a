package app.dodo.dalnetro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import app.dodo.dalnetro.home.ConnectionState
import app.storage.FlutterPrefs
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import testing.VpnServices

/**
 * The settings tab's rows: the VPN switch connects and disconnects a stored key, FAQ opens
 * the key's support link, the tab and the advanced and logs pages are drawn on the dark theme's
 * background, the Network row names what its page has.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp", shadows = [testing.ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class])
class MainActivitySettingsTabTest {
    private fun start(): Pair<MainActivity, ScreenTree> {
        val key = JSONObject().put("id", "s1").put("user", JSONObject().put("username", "Prov")).put("subscriptionUrl", "")
            .put("supportUrl", "https://t.me/prov_help").put("links", JSONArray().put("vless://u@1.2.3.4:443#Paris"))
        FlutterPrefs(org.robolectric.RuntimeEnvironment.getApplication(), 0).applyConfig { putStringList("subscriptionDataList", listOf(key.toString())) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to ScreenTree(activity).also { it.settle() }
    }

    @Test
    fun theVpnRowConnectsAndDisconnectsTheSelectedKey() {
        val (activity, screen) = start()
        ShadowVpnService.setPrepareResult(null)
        screen.click("Paris")
        screen.click("Settings")
        assertTrue(screen.texts().toString(), "Unavailable while no key is added" !in screen.texts())
        // switches on screen: connect on launch, dark theme, the VPN, the helper; the VPN service
        // runs as Android runs it
        screen.toggle(2)
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        val service = Robolectric.buildService(V2rayVPNService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        screen.settle()
        assertEquals(ConnectionState.CONNECTED, activity.connectionState())
        screen.toggle(2)
        service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        VpnServices.clear(activity)
        service.destroy()
        screen.settle()
        assertEquals(ConnectionState.DISCONNECTED, activity.connectionState())
    }

    @Test
    fun faqOpensTheKeysSupportLinkAndCommunityNothing() {
        val (activity, screen) = start()
        screen.click("Settings")
        screen.click("FAQ")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://t.me/prov_help", opened.dataString)
        screen.click("Our community")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
    }

    /** The colour beside the cards, under the white titles. */
    private fun pageColour(activity: MainActivity): Int {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(4, view.height / 3)
    }

    @Test
    fun theTabStandsOnTheDarkBackground() {
        val (activity, screen) = start()
        activity.setDarkTheme(true)
        screen.click("Settings")
        assertEquals(Color.BLACK, pageColour(activity))
    }

    @Test
    fun theAdvancedAndLogsPagesStandOnTheDarkBackground() {
        for (page in listOf("ADVANCED", "LOGS")) {
            val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", page)).setup().get()
            ScreenTree(activity).settle()
            assertEquals(page, Color.BLACK, pageColour(activity))
        }
    }

    @Test
    fun theNetworkRowNamesWhatItsPageHas() {
        val (_, screen) = start()
        screen.click("Settings")
        screen.click("Tunnel MTU and IPv4/IPv6 preference")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Tunnel MTU", "Prefer IPv4", "Prefer IPv6")))
    }
}
