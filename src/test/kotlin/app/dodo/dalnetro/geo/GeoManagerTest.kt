package app.dodo.dalnetro.geo

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The geodata update rules: unchanged, updated, failed hash or data keeps the generation, restore. */
@RunWith(RobolectricTestRunner::class)
class GeoManagerTest {
    private val server = LocalServer()
    private lateinit var manager: GeoManager

    @Before
    fun start() {
        // A fresh manager for this test's application (the singleton outlives a test).
        GeoManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        manager = GeoManager.get(ApplicationProvider.getApplicationContext<Context>())
    }

    @After
    fun stop() = server.close()

    private fun generation() = manager.currentPaths()["generation"]

    @Test
    fun sameHashesAreUnchanged() {
        val bundled = generation()!!
        val (ip, site) = bundled.split("-")
        server.routes["/geoip.dat.sha256sum"] = 200 to "$ip  geoip.dat".toByteArray()
        server.routes["/geosite.dat.sha256sum"] = 200 to "$site  geosite.dat".toByteArray()
        assertEquals("unchanged", manager.checkForUpdate(server.base, true))
        assertEquals(bundled, generation())
        assertFalse(manager.hasPreviousFiles())
    }

    @Test
    fun newReleaseIsInstalledAndCanBeRestored() {
        val bundled = generation()
        val release = GeoReleases.serve(server, "example.org")
        assertEquals("updated", manager.checkForUpdate(server.base, true))
        assertEquals(release, generation())
        assertTrue(manager.currentPaths()["geosite.dat"]!!.endsWith("$release/geosite.dat"))
        assertTrue(manager.hasPreviousFiles())
        manager.restorePreviousFiles()
        assertEquals(bundled, generation())
    }

    @Test
    fun wrongHashIsReportedAndTheGenerationKept() {
        val bundled = generation()
        GeoReleases.serve(server, "example.org", geositeHash = "ab".repeat(32))
        expectFailure { manager.checkForUpdate(server.base, true) }
        assertEquals(bundled, generation())
        assertFalse(manager.hasPreviousFiles())
    }

    @Test
    fun filesThatAreNoGeoListAreRefused() {
        val bundled = generation()
        GeoReleases.serve(server, "example.org")
        val junk = "not a geo list".toByteArray()
        server.routes["/geosite.dat"] = 200 to junk
        server.routes["/geosite.dat.sha256sum"] = 200 to GeoReleases.sha256(junk).toByteArray()
        expectFailure { manager.checkForUpdate(server.base, true) }
        assertEquals(bundled, generation())
    }

    private fun expectFailure(block: () -> Unit) {
        try {
            block()
            fail("no failure")
        } catch (e: Exception) {
            assertTrue(e.toString(), e.message.orEmpty().startsWith("geo_"))
        }
    }
}
