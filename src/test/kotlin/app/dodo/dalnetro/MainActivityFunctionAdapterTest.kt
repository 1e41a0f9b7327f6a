package app.dodo.dalnetro

import android.content.Context
import android.content.Intent
import app.network.DnsAddressFamily
import app.network.TunnelSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The UI callbacks of MainActivityFunctionAdapter: the network page's save (kind 14) from the start, and its refusal rule. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityFunctionAdapterTest {
    @Test
    fun theNetworkPagesSaveGoesThroughTheAdapterAndConfirms() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "NETWORK")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("1380")
        assertEquals("Network settings saved", ShadowToast.getTextOfLatestToast())
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals(1380, TunnelSettings.fromJson(prefs.getString("flutter.dodo.android.network.settings.v1", null)).mtu)
    }

    @Test
    fun anMtuOutOfRangeIsRefusedAndTheFailoverFlagIsStored() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val before = activity.tunnelSettings()
        MainActivityFunctionAdapter(1, activity, MainActivity::class.java, "saveNetwork", "", 0, 14).invoke(TunnelSettings(1600, DnsAddressFamily.IPV4))
        assertEquals("Could not save the settings", ShadowToast.getTextOfLatestToast())
        assertEquals(before, activity.tunnelSettings())
        MainActivityFunctionAdapter(1, activity, MainActivity::class.java, "saveFailover", "", 0, 13).invoke(false)
        assertEquals(false, activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.failover_enabled", true))
        assertEquals(false, activity.failoverEnabled())
    }
}
