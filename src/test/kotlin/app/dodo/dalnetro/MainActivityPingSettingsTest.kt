package app.dodo.dalnetro

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ping2.PingMode

/** The ping settings page (HomeRoute.PING) reached from the start: apply saves where the ping runs read. */
@RunWith(RobolectricTestRunner::class)
class MainActivityPingSettingsTest {
    private fun open(): Pair<MainActivity, ScreenTree> {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "PING")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity to ScreenTree(activity).also { it.settle() }
    }

    @Test
    fun applySavesTheEditedTestUrlAndANewStartReadsIt() {
        val (activity, screen) = open()
        assertTrue(screen.texts().toString(), screen.texts().contains("Timeout, seconds"))
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // A URL that is not HTTPS is refused and nothing is saved.
        screen.type("http://127.0.0.1/generate_204")
        screen.click("Apply")
        assertNull(prefs.getString("flutter.dodo.android.ping.settings.v1", null))
        screen.type("https://127.0.0.1/generate_204")
        screen.click("Apply")
        val saved = JSONObject(prefs.getString("flutter.dodo.android.ping.settings.v1", null)!!)
        assertEquals("https://127.0.0.1/generate_204", saved.getString("testURL"))
        assertEquals("smart", saved.getString("mode"))
        assertEquals(5, saved.getInt("timeoutSeconds"))
        val (again, _) = open()
        assertEquals("https://127.0.0.1/generate_204", again.currentPingSettings().testURL)
        assertEquals(PingMode.SMART, again.currentPingSettings().mode)
    }
}
