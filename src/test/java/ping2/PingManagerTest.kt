package ping2

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.ping.AndroidPingProbeService
import app.subscription.PingWishes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress
import java.net.ServerSocket

/** Pinging servers through PingManager: modes from the ping settings, results cached and saved. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBoundNetwork::class])
class PingManagerTest {
    private lateinit var app: Application
    private val servers = ArrayList<ServerSocket>()

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, caps) }
        AndroidPingProbeService.sessionRegistry.apply { issuedCount = 0; latestSession = 0; releasingSession = null }
        val service = Robolectric.setupService(AndroidPingProbeService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AndroidPingProbeService::class.java),
            service.onBind(Intent(app, AndroidPingProbeService::class.java)),
        )
        // A fresh app process: no manager from an earlier test.
        PingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() = servers.forEach { it.close() }

    private fun port(open: Boolean): Int {
        val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        if (open) servers += s else s.close()
        return s.localPort
    }

    private fun target(id: String, port: Int) =
        PingTarget(id, "vless://user@127.0.0.1:$port?type=tcp#$id", null, false, null, false)

    private fun runAll(manager: PingManager, targets: List<PingTarget>): Map<String, PingPresentation> {
        val results = LinkedHashMap<String, PingPresentation>()
        var done = false
        manager.pingAll(targets, { t, p -> results[t.id] = p }, { done = true })
        val deadline = System.currentTimeMillis() + 20_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("run finished", done)
        return results
    }

    @Test
    fun tcpPingOfASubscriptionGivesLatencyAndIsCached() {
        val manager = PingManager.get(app)
        manager.save(PingSettings(mode = PingMode.TCP, timeoutSeconds = 3))
        val up = target("up", port(true))
        val down = target("down", port(false))
        val results = runAll(manager, listOf(up, down))

        assertNotNull(results["up"]!!.rawMs)
        assertEquals("tcp", results["up"]!!.method)
        // The closed port gives a result without latency: the "unavailable" badge.
        assertTrue(results["down"]!!.hasMeasured)
        assertNull(results["down"]!!.rawMs)

        assertEquals(results["up"]!!.rawMs, manager.statusFor(up).rawMs)
        // Saved under the cache key, and read back by a new cache.
        val saved = PingCache(0).apply { load(manager.prefs.getString(PingManager.CACHE_KEY, null)) }
        assertEquals(2, saved.records.size)
        assertTrue(saved.records.values.any { it.rawMs == results["up"]!!.rawMs })
    }

    @Test
    fun settingsAreSavedAndReadBack() {
        val manager = PingManager.get(app)
        manager.save(PingSettings(PingMode.ICMP, "https://127.0.0.1/generate_204", 4))
        assertEquals(PingSettings(PingMode.ICMP, "https://127.0.0.1/generate_204", 4), manager.loadSettings())
        // Provider wishes override the saved settings for their targets only.
        val wished = PingTarget("w", "vless://u@127.0.0.1:1#w", null, false, PingWishes("tcp", null, 2), false)
        assertEquals(PingSettings(PingMode.TCP, "https://127.0.0.1/generate_204", 2), manager.settingsFor(wished).value)
    }

    @Test
    fun methodFollowsTheMode() {
        val link = target("m", 443)
        assertEquals("http_smart", PingSupport.pingMethod(link, PingSettings(PingMode.SMART)))
        assertEquals("tcp", PingSupport.pingMethod(link, PingSettings(PingMode.TCP)))
        assertEquals("http_get", PingSupport.pingMethod(link, PingSettings(PingMode.HTTP_GET)))
        assertEquals("http_head", PingSupport.pingMethod(link, PingSettings(PingMode.HTTP_HEAD)))
        assertEquals("icmp", PingSupport.pingMethod(link, PingSettings(PingMode.ICMP)))
        // AmneziaWG and WireGuard links can't be pinged over TCP.
        assertEquals("unsupported", PingSupport.pingMethod(PingTarget("a", "awg://x", null, false, null, false), PingSettings(PingMode.TCP)))
        assertEquals("unsupported", PingSupport.pingMethod(PingTarget("w", "wireguard://x", null, false, null, false), PingSettings(PingMode.TCP)))
    }

    @Test
    fun resetStopsTheRunningGeneration() {
        val manager = PingManager.get(app)
        val token = manager.pingAll(emptyList(), { _, _ -> }, {})
        assertTrue(manager.isCurrent(token))
        manager.reset()
        assertFalse(manager.isCurrent(token))
        assertFalse(manager.pingOne(token, target("x", 1), "tcp", PingSettings.DEFAULT, null) { _, _ -> })
    }

    @Test
    fun clearCacheForgetsResults() {
        val manager = PingManager.get(app)
        manager.save(PingSettings(mode = PingMode.TCP, timeoutSeconds = 3))
        val up = target("up", port(true))
        runAll(manager, listOf(up))
        assertTrue(manager.statusFor(up).hasMeasured)
        manager.clearCache()
        assertFalse(manager.statusFor(up).hasMeasured)
        assertNull(manager.prefs.getString(PingManager.CACHE_KEY, null))
    }
}
