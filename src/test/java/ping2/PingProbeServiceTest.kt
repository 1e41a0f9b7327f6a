package ping2

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.diagnostics.ProbeManager
import app.xray.config.XrayConfigBuilder
import app.dodo.dalnetro.ping.AndroidPingProbeService
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/** The probe service bound over a Messenger by PingProbeManager.startProbe. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBoundNetwork::class])
class PingProbeServiceTest {
    private lateinit var app: Application
    private lateinit var service: AndroidPingProbeService
    private val servers = ArrayList<ServerSocket>()

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // The device network the service binds: internet, not a VPN, validated Wi-Fi.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, caps) }
        // The service runs in its own process, so every test starts from a fresh session registry.
        AndroidPingProbeService.sessionRegistry.apply { issuedCount = 0; latestSession = 0; releasingSession = null }
        ShadowProcess.clearKilledProcesses()
        service = Robolectric.setupService(AndroidPingProbeService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AndroidPingProbeService::class.java),
            ParcelingBinder(service.onBind(Intent(app, AndroidPingProbeService::class.java))),
        )
    }

    @After
    fun tearDown() {
        servers.forEach { it.close() }
    }

    private fun listener(): ServerSocket = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1")).also { servers += it }

    private fun probe(manager: PingProbeManager, request: PingProbeRequest): PingProbeResult {
        var result: PingProbeResult? = null
        manager.startProbe(request, { result = it }, null, null)
        val deadline = System.currentTimeMillis() + 15_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: throw AssertionError("no reply for ${request.requestId}")
    }

    @Test
    fun tcpProbeToLocalListenerGivesLatency() {
        val server = listener()
        val result = probe(PingProbeManager(app), PingProbeRequest("tcp1", "tcp", 3000, host = "127.0.0.1", port = server.localPort))
        assertNull(result.error)
        assertNotNull(result.rawMs)
        assertTrue(result.rawMs!! in 1..3000)
        assertNotNull("bound to the service's network", service.boundNetwork)
    }

    @Test
    fun serviceServesOneRunAfterAnotherAndEndsItsProcessWhenUnboundIdle() {
        val port = listener().localPort
        val manager = PingProbeManager(app)
        assertNull(probe(manager, PingProbeRequest("first", "tcp", 3000, "127.0.0.1", port)).error)
        assertNull(probe(manager, PingProbeRequest("second", "tcp", 3000, "127.0.0.1", port)).error)
        assertTrue(!ShadowProcess.wasKilled(android.os.Process.myPid()))
        // Unbound with nothing running: the session claims the release and ends the process.
        service.onUnbind(Intent(app, AndroidPingProbeService::class.java))
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        // A released session answers new requests as unavailable.
        assertEquals("unavailable", probe(manager, PingProbeRequest("third", "tcp", 3000, "127.0.0.1", port)).error)
    }

    @Test
    fun closedPortGivesNetworkFailure() {
        val port = listener().let { it.close(); it.localPort }
        val result = probe(PingProbeManager(app), PingProbeRequest("tcp2", "tcp", 3000, host = "127.0.0.1", port = port))
        assertEquals(PingProbeResult(null, "network"), result)
    }

    @Test
    fun requestsOutsideTheRulesAreRefusedBeforeSending() {
        val manager = PingProbeManager(app)
        // A timeout below 2000 ms, an unknown kind, a bad id and a batch kind without options.
        assertEquals("unsupported", probe(manager, PingProbeRequest("a", "tcp", 1500, "127.0.0.1", 1)).error)
        assertEquals("unsupported", probe(manager, PingProbeRequest("b", "udp", 3000, "127.0.0.1", 1)).error)
        assertEquals("unsupported", probe(manager, PingProbeRequest("bad id", "tcp", 3000, "127.0.0.1", 1)).error)
        assertEquals("unsupported", probe(manager, PingProbeRequest("c", "http_batch", 3000)).error)
        // HTTP kinds need a config.
        assertEquals("unsupported", probe(manager, PingProbeRequest("d", "http_get", 3000, testURL = "https://127.0.0.1/")).error)
    }

    @Test
    fun atMostFourRequestsArePending() {
        val manager = PingProbeManager(app)
        val server = listener()
        val results = ArrayList<PingProbeResult>()
        // Nothing is delivered until the main looper runs, so all five calls see the same map.
        repeat(5) { manager.startProbe(PingProbeRequest("p$it", "tcp", 3000, "127.0.0.1", server.localPort), { r -> results += r }, null, null) }
        assertEquals(listOf(PingProbeResult(null, "busy")), results)
        assertEquals(4, manager.pendingRequests.size)
    }

    @Test
    fun portOutOfRangeIsUnsupportedByTheService() {
        val result = probe(PingProbeManager(app), PingProbeRequest("tcp3", "tcp", 3000, host = "127.0.0.1", port = 0))
        assertEquals("unsupported", result.error)
    }

    @Test
    fun icmpWithoutInterfaceNameIsUnavailable() {
        service.boundInterfaceName = null
        val result = probe(PingProbeManager(app), PingProbeRequest("icmp1", "icmp", 3000, host = "127.0.0.1"))
        assertEquals("unavailable", result.error)
    }

    /** A stand-in ping binary in a fresh directory that dodo.ping.dir points at. */
    private fun pingBinary(body: String): File {
        val dir = Files.createTempDirectory("ping").toFile()
        File(dir, "ping").apply { writeText("#!/bin/sh\nprintf '%s\\n' \"\$*\" > ${dir.path}/args\n$body\n"); setExecutable(true) }
        System.setProperty("dodo.ping.dir", dir.path)
        return dir
    }

    @After
    fun clearPingDir() {
        System.clearProperty("dodo.ping.dir")
    }

    @Test
    fun icmpRunsThePingBinaryOnTheBoundInterfaceAndReadsTheTime() {
        val dir = pingBinary("echo '64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=23.9 ms'")
        service.boundInterfaceName = "lo"
        val result = probe(PingProbeManager(app), PingProbeRequest("icmp2", "icmp", 3000, host = "127.0.0.1"))
        assertEquals(PingProbeResult(23, null), result)
        // One echo, numeric output, the budget in whole seconds, pinned to the service's interface.
        assertEquals("-n -c 1 -W 3 -I lo 127.0.0.1", File(dir, "args").readText().trim())
    }

    @Test
    fun icmpWithoutReplyOrWithoutBinaryIsANetworkFailure() {
        service.boundInterfaceName = "lo"
        pingBinary("echo '1 packets transmitted, 0 received'; exit 1")
        assertEquals("network", probe(PingProbeManager(app), PingProbeRequest("icmp3", "icmp", 3000, host = "127.0.0.1")).error)
        File(pingBinary("").path, "ping").delete()
        assertEquals("network", probe(PingProbeManager(app), PingProbeRequest("icmp4", "icmp", 3000, host = "127.0.0.1")).error)
    }

    /** The diagnostics method-channel handler's probe reaches this service (what 1, reply what 4). */
    @Test
    fun diagnosticsProbeManagerProbeGetsTheServiceLatency() {
        val port = listener().localPort
        val manager = ProbeManager(app)
        var reply: Any? = null
        manager.onMethodCall(
            io.flutter.plugin.common.MethodCall("probe", mapOf("id" to "d1", "kind" to "tcp", "timeoutMs" to 3000, "host" to "127.0.0.1", "port" to port)),
            object : io.flutter.plugin.common.MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
                override fun notImplemented() { reply = "notImplemented" }
            },
        )
        val deadline = System.currentTimeMillis() + 15_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val answer = reply as Map<*, *>
        assertNull(answer["error"])
        assertTrue((answer["rawMs"] as Number).toLong() in 1..3000)
        manager.dispose()
    }

    /** Proxy latency: the client config of a share link, probed through the core (the native stand-in) to the test URL. */
    @Test
    fun httpProbeMeasuresTheProxyOutboundThroughTheCore() {
        val port = listener().localPort
        val config = XrayConfigBuilder.defaults
            .fromLink("vless://0b5d6c1e-3a5b-4f7e-9b7c-2f1e0d9c8b7a@127.0.0.1:$port?type=tcp&security=none#local").build().toString()
        val result = probe(PingProbeManager(app), PingProbeRequest("h1", "http_get", 5000, configJson = config, testURL = "https://www.gstatic.com/generate_204"))
        assertNull(result.error)
        assertTrue(result.rawMs!! in 1..5000)
        // A proxy whose address does not answer is reported, not measured.
        val closed = listener().let { it.close(); it.localPort }
        val down = XrayConfigBuilder.defaults
            .fromLink("vless://0b5d6c1e-3a5b-4f7e-9b7c-2f1e0d9c8b7a@127.0.0.1:$closed?type=tcp&security=none#down").build().toString()
        assertNotNull(probe(PingProbeManager(app), PingProbeRequest("h2", "http_get", 5000, configJson = down, testURL = "https://www.gstatic.com/generate_204")).error)
    }
}
