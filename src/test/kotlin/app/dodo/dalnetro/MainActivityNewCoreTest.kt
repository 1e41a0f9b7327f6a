package app.dodo.dalnetro

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Looper
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeState2
import app.json.AddressCache
import app.json.HealthRunnable
import app.json.NewCoreManager
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import testing.ShadowTunDescriptor
import testing.ShadowVpnBuilder
import testing.VpnServices
import vpn.control.VpnToggle
import vpn.platform.V2RayService
import xray.tun.V2rayState
import xray.tun.XrayTunSupport
import java.io.File
import java.util.Collections

/** The connect of MainActivity runs the native core (NewCoreManager) on the VPN's TUN. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowTunDescriptor::class])
class MainActivityNewCoreTest {
    // A server by name: "localhost" resolves on this machine without a DNS query
    private val link = "vless://8b1e6f3a-0000-4000-8000-000000000001@localhost:4433?type=tcp&security=none#Named"

    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<V2rayVPNService>

    @Before
    fun setUp() {
        VpnToggle.commandInFlight.set(false)
        app.v2ray.control.V2rayController.activeOperation = null
        app.v2ray.control.V2rayController.pendingOperations.clear()
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        VpnServices.clear(activity)
    }

    @After
    fun tearDown() {
        // The core of the process outlives a test: stopped and released for the next one
        V2RayService.getInstance().stopCore()
        V2RayService.getInstance().serviceListener = null
    }

    private fun connect(): NewCoreManager {
        VpnToggle.getPreferences(activity).edit().putString("flutter.last_server_link", link).commit()
        activity.profile.value = HomeState2("", "", Collections.emptyList(), link, Collections.emptySet())
        ShadowVpnService.setPrepareResult(null)
        activity.onConnectToggle()
        val start = shadowOf(activity.application).nextStartedService
        assertNotNull(start)
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        service = Robolectric.buildService(V2rayVPNService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.CONNECTED, activity.connectionState())
        return V2RayService.getInstance().newCore!!
    }

    @Test
    fun theCoreGetsThePreparedConfigAndDisconnectClosesIt() {
        val manager = connect()
        assertTrue(manager.core.isRunning)
        val config = JSONObject(V2RayService.getInstance().runtimeJson)
        // One TUN inbound on loopback, the server's name pinned in dns.hosts
        val inbounds = config.getJSONArray("inbounds")
        assertEquals(1, inbounds.length())
        assertEquals("tun", inbounds.getJSONObject(0).getString("protocol"))
        assertEquals("127.0.0.1", inbounds.getJSONObject(0).getString("listen"))
        assertTrue(config.getJSONObject("dns").getJSONObject("hosts").getJSONArray("localhost").toString().contains("127.0.0.1"))
        // The lookup is kept in the address cache, saved beside the service
        assertTrue(AddressCache.entries.containsKey("localhost"))
        assertTrue(File(activity.noBackupFilesDir, "dodo-server-addresses-v1.json").readText().contains("localhost"))

        activity.onConnectToggle()
        service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        VpnServices.clear(activity)
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.DISCONNECTED, activity.connectionState())
        assertNull(V2RayService.getInstance().newCore)
        assertEquals(0L, manager.core.handle)
    }

    @Test
    fun anotherServerWhileConnectedRestartsTheCoreWithItsConfig() {
        val first = connect()
        val other = "vless://8b1e6f3a-0000-4000-8000-000000000002@127.0.0.1:8443?type=tcp&security=none#Other"
        VpnToggle.getPreferences(activity).edit().putString("flutter.last_server_link", other).commit()
        activity.profile.value = HomeState2("", "", Collections.emptyList(), other, Collections.emptySet())
        activity.startVpn()
        // The toggle stops the running service, then starts the new server
        var next: Intent? = null
        for (step in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(activity.application).nextStartedService ?: run { Thread.sleep(100); null } ?: continue
            if (next.getSerializableExtra("COMMAND") != xray.tun.ServiceCommand.STOP_SERVICE) break
            service.withIntent(next).startCommand(0, 2)
            VpnServices.clear(activity)
            service.destroy()
        }
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        service = Robolectric.buildService(V2rayVPNService::class.java, next).create().startCommand(0, 3)
        shadowOf(Looper.getMainLooper()).idle()
        val restarted = V2RayService.getInstance().newCore!!
        assertTrue(restarted !== first && restarted.core.isRunning)
        assertEquals(0L, first.core.handle)
        val server = JSONObject(V2RayService.getInstance().runtimeJson).getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(8443, server.getInt("port"))
    }

    @Test
    fun theRunningCoreReportsItsHealthAndFollowsANetworkChange() {
        val manager = connect()
        // The stats report: the health line of the core's counters
        ShadowLog.clear()
        HealthRunnable(manager, false, kotlin.jvm.internal.Ref.BooleanRef(), android.os.Handler(Looper.getMainLooper())).run()
        assertTrue(ShadowLog.getLogsForTag("DodoNewCore").any { it.msg.startsWith("health: flows tcp=0 udp=0") })
        assertTrue(manager.describeStats().startsWith("flows tcp=0"))

        // A move to another network asks the core to move its carriers
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(connectivity).networkCallbacks.single { it is app.json.NetworkChangeCallback }
        callback.onAvailable(ReflectionHelpers.callConstructor(Network::class.java, ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 100)))
        callback.onAvailable(ReflectionHelpers.callConstructor(Network::class.java, ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 101)))
        assertTrue(ShadowLog.getLogsForTag("DodoNewCore").any { it.msg == "network changed; carriers asked to move: 0; TCP closed: 0" })
    }
}
