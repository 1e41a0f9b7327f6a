package app.dodo.dalnetro

import android.content.Intent
import android.os.Looper
import app.dodo.dalnetro.geo.LocalServer
import app.dodo.dalnetro.home.ConnectionState
import app.storage.FlutterPrefs
import app.v2ray.control.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import testing.VpnServices
import vpn.control.VpnToggle
import xray.tun.ServiceCommand
import xray.tun.V2rayConfig
import xray.tun.V2rayState
import xray.tun.XrayTunSupport
import java.time.Duration

/**
 * The status loop of MainActivity (launched in onCreate): it shows the connected tunnel and its
 * uptime, and its watchdog probes the tunnel after a new connection; a probe that fails twice
 * (the probe setting points at a local server answering 404) switches to the next server with the
 * failover message.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [testing.ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class])
class MainActivityStatusLoopTest {
    private val server = LocalServer()
    private lateinit var activity: MainActivity
    private val a = "vless://8b1e6f3a-0000-4000-8000-000000000001@127.0.0.1:4433?type=tcp#A"
    private val b = "vless://8b1e6f3a-0000-4000-8000-000000000001@127.0.0.1:4434?type=tcp#B"

    @Before
    fun setUp() {
        System.setProperty("dodo.connection_check.url", server.base)
        VpnToggle.commandInFlight.set(false)
        V2rayController.activeOperation = null
        V2rayController.pendingOperations.clear()
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        VpnServices.clear(activity)
        VpnToggle.getPreferences(activity).edit().putString("flutter.last_server_link", a).commit()
        // one stored key with the two servers, as an import leaves it
        val entry = JSONObject().put("id", "s1").put("links", JSONArray(listOf(a, b))).toString()
        FlutterPrefs(activity, 0).applyConfig { putStringList("subscriptionDataList", listOf(entry)) }
        activity.updateHomeState()
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty("dodo.connection_check.url")
    }

    /** Connects the selected server as the home button does, with the service run as Android would. */
    private fun connect() {
        ShadowVpnService.setPrepareResult(null)
        activity.onConnectToggle()
        service = startService()
    }

    private lateinit var service: ServiceController<V2rayVPNService>

    private fun startService(): ServiceController<V2rayVPNService> {
        val start = shadowOf(activity.application).nextStartedService
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        val service = Robolectric.buildService(V2rayVPNService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    /** Lets the loop tick (once a second) until [done] holds. */
    private fun tickUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        assertTrue("state=${activity.connectionState.value} toast=${ShadowToast.getTextOfLatestToast()}", done())
    }

    @Test
    fun theLoopShowsTheConnectedTunnelAndItsUptime() {
        connect()
        // the loop's own reading, with the pending state of the button cleared by hand
        activity.connectionState.value = ConnectionState.DISCONNECTED
        tickUntil { activity.connectionState.value == ConnectionState.CONNECTED && activity.connectedSince != null }
        val first = activity.uptimeText.value
        assertTrue(first, Regex("00:00:0[0-2]").matches(first))
        Thread.sleep(1100)
        tickUntil { activity.uptimeText.value > first }
    }

    @Test
    fun aTunnelWithoutInternetFailsOverToTheNextServerWithItsMessage() {
        activity.saveFailover(true)
        connect()
        tickUntil { activity.profile.value.selectedLink == b }
        assertEquals("The tunnel has no internet access. Switching to a backup…", ShadowToast.getTextOfLatestToast())
        // the failing link is marked, and the running tunnel is restarted on the backup
        val failed = JSONObject(activity.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.dodo.connection_failed_links.v1", "{}")!!)
        assertTrue(failed.has(a))
        val stop = shadowOf(activity.application).nextStartedService
        assertEquals(ServiceCommand.STOP_SERVICE, stop.getSerializableExtra("COMMAND"))
        // the backup answers the probes; once the tunnel runs on it, the loop reports the switch
        server.serveProbes()
        service.withIntent(stop).startCommand(0, 2)
        VpnServices.clear(activity)
        service.destroy()
        tickUntil { shadowOf(activity.application).peekNextStartedService() != null }
        val config = shadowOf(activity.application).peekNextStartedService().getSerializableExtra("V2RAY_CONFIG") as V2rayConfig
        assertTrue(config.configJson.contains("\"port\":4434"))
        startService()
        tickUntil { ShadowToast.getTextOfLatestToast() == "Switched to a backup server" }
    }

    @Test
    fun aDropAfterAConnectionFailsOverOnlyWithTheSwitchOn() {
        ping2.bindProbeServiceAsAndroidDoes()
        server.serveProbes()
        connect()
        tickUntil { activity.failoverPolicy.wasConnected }
        // the tunnel goes away without a stop: with failover off nothing switches
        VpnServices.clear(activity)
        tickUntil { activity.connectionState.value == ConnectionState.DISCONNECTED }
        assertEquals(a, activity.profile.value.selectedLink)
        // with it on, the next drop after a connection starts the next server
        activity.saveFailover(true)
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        tickUntil { activity.failoverPolicy.wasConnected }
        VpnServices.clear(activity)
        tickUntil { activity.profile.value.selectedLink == b }
        assertEquals("The server is unavailable. Switching to a backup…", ShadowToast.getTextOfLatestToast())
        val config = shadowOf(activity.application).nextStartedService.getSerializableExtra("V2RAY_CONFIG") as V2rayConfig
        assertTrue(config.configJson.contains("\"port\":4434"))
    }
}
