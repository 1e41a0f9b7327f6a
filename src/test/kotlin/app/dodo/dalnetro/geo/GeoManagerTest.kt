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

    @Test
    fun autoUpdateIsStoredAndChecksAfterTheInterval() {
        val release = GeoReleases.serve(server, "example.org")
        System.setProperty("dodo.geodata.url", server.base)
        try {
            val message = androidx.compose.runtime.mutableStateOf<Any?>(null)
            val paths = androidx.compose.runtime.mutableStateOf<Any?>(emptyMap<String, String>())
            val loading = androidx.compose.runtime.mutableStateOf<Any?>(true)
            val backup = androidx.compose.runtime.mutableStateOf<Any?>(false)
            app.dodo.dalnetro.settings.GeoRefreshTask(null, manager, true, false, message, paths, loading, backup).run()
            val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            assertEquals("""{"enabled":true,"intervalHours":24}""", prefs.getString("dodo.android.geodata.auto.v1", null))
            // Nothing runs before the interval; after 24 hours the check installs the release.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(23, java.util.concurrent.TimeUnit.HOURS)
            Thread.sleep(300)
            assertTrue(generation() != release)
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.HOURS)
            val deadline = System.currentTimeMillis() + 10_000
            while (generation() != release && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(release, generation())
            // Switched off, the setting is stored and no check stays scheduled.
            app.dodo.dalnetro.settings.GeoRefreshTask(null, manager, false, false, message, paths, loading, backup).run()
            assertFalse(manager.autoUpdate)
            assertTrue(org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle)
            assertEquals(null, message.value)
        } finally {
            System.clearProperty("dodo.geodata.url")
        }
    }

    @Test
    fun resetStepsKeepTheModeAndTheSchedule() {
        val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
        manager.apply(true, true)
        manager.start()
        assertEquals(java.time.Duration.ofHours(24), looper.nextScheduledTaskTime.minus(java.time.Duration.ofMillis(android.os.SystemClock.uptimeMillis())))
        manager.stopAll()
        assertEquals(java.time.Duration.ZERO, looper.nextScheduledTaskTime)
        manager.apply(manager.mode, false)
        manager.start()
        assertTrue(manager.mode)
        manager.stop()
        assertEquals(java.time.Duration.ZERO, looper.nextScheduledTaskTime)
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
