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

/** The connection check from the start: run against the local server, report shown and stored. */
@RunWith(RobolectricTestRunner::class)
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
        screen.settle()
        // The home server menu's entry.
        activity.startCurrentCheck()
        screen.settle()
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
