package app.dodo.dalnetro

import android.content.Context
import android.content.Intent
import app.dodo.dalnetro.geo.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The connection check from the home server menu: run against the local server, report shown and stored. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h1600dp")
class ConnectionCheckScreenTest {
    private val server = LocalServer().serveProbes()

    @After
    fun stop() {
        server.close()
        System.clearProperty("dodo.connection_check.url")
    }

    @Test
    fun runCheckShowsTheReportAndStoresIt() {
        System.setProperty("dodo.connection_check.url", server.base)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val screen = ScreenTree(activity)
        // Connected to a server of a subscription: its row's long press opens the server menu,
        // whose "Check current connection" opens the check.
        val link = "vless://0f0e0d0c-0b0a-0908-0706-050403020100@127.0.0.1:443?type=tcp&security=none#Paris"
        val paris = app.dodo.dalnetro.home.ServerItem(link, "Paris", null, null, false)
        activity.profile.value = app.dodo.dalnetro.home.HomeState2("", "", listOf(app.dodo.dalnetro.home.SubscriptionItem(
            "s1", "Sub s1", null, null, null, null, listOf(paris), false, null, "", null, null, null, null, null,
            emptyMap(), null, null, app.subscription.JsonValue.entries.first(), false, emptySet(), null, null, null,
        )), link, emptySet())
        activity.connectionState.value = app.dodo.dalnetro.home.ConnectionState.CONNECTED
        screen.settle()
        screen.hold("Paris")
        screen.click("Check current connection")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Connection check", "Run check", "Not started")))
        screen.click("Run check")
        val deadline = System.currentTimeMillis() + 20_000
        while ("Connection looks healthy." !in screen.texts() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            screen.settle()
        }
        val texts = screen.texts()
        assertTrue(texts.toString(), "Connection looks healthy." in texts)
        assertTrue(texts.toString(), texts.any { it.startsWith("DNS works via 127.0.0.1 (") })
        assertTrue(texts.toString(), texts.any { it.startsWith("HTTPS is reachable (127.0.0.1, HTTP 204, ") })
        assertTrue(texts.toString(), texts.any { it.startsWith("Approx speed: ") })
        val stored = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("dodo.android.current_connection_check.v1", null)
        val probes = JSONObject(stored!!).getJSONArray("probes")
        assertEquals(listOf("SUCCESS", "SUCCESS", "SUCCESS"), (0 until 3).map { probes.getJSONObject(it).getString("state") })
    }
}
