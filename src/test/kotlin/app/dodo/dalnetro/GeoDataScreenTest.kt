package app.dodo.dalnetro

import android.content.Intent
import app.dodo.dalnetro.geo.GeoReleases
import app.dodo.dalnetro.geo.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The geodata screen from the start: the bundled generation, then an update from the local server (or a failed hash that keeps it). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h2400dp")
class GeoDataScreenTest {
    private val server = LocalServer()

    @After
    fun stop() {
        server.close()
        System.clearProperty("dodo.geodata.url")
    }

    @Test
    fun updateDownloadsVerifiesAndSwitchesGeneration() {
        val release = GeoReleases.serve(server, "example.org")
        System.setProperty("dodo.geodata.url", server.base)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        // Settings, its advanced page, the geodata row
        screen.click("Settings")
        screen.click("Advanced")
        screen.click("Geodata")
        waitFor(screen) { "geoip.dat" in it }
        val before = screen.texts()
        assertTrue(before.toString(), "bundled" in before)
        assertTrue(before.toString(), "Restore previous files" !in before)
        screen.click("Check for updates")
        waitFor(screen) { t -> t.any { release in it } }
        val after = screen.texts()
        assertTrue(after.toString(), after.any { it.endsWith("$release/geoip.dat") })
        assertTrue(after.toString(), "Restore previous files" in after)
        assertEquals("Updated. New files will be used on the next connection.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedHashIsReportedAndTheBundledGenerationKept() {
        GeoReleases.serve(server, "example.org", geositeHash = "ab".repeat(32))
        System.setProperty("dodo.geodata.url", server.base)
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "GEO")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        waitFor(screen) { "geoip.dat" in it }
        val before = screen.texts()
        screen.click("Check for updates")
        val failed = "Could not verify GeoData. Existing files were kept."
        waitFor(screen) { ShadowToast.getTextOfLatestToast() == failed }
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        screen.settle()
        assertEquals(before, screen.texts())
    }

    private fun waitFor(screen: ScreenTree, check: (List<String>) -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        screen.settle()
        while (!check(screen.texts()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            screen.settle()
        }
    }
}
