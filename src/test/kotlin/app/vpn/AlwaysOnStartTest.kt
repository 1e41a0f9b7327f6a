package app.vpn

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.vpn.ToggleVpnReceiverTest
import app.v2ray.control.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import testing.VpnServices
import vpn.control.VpnPrefsWriter
import vpn.control.VpnToggle
import vpn.platform.V2RayService
import xray.tun.ServiceCommand
import xray.tun.V2rayState
import xray.tun.XrayTunSupport

/** The system's always-on start of the VPN service connects the stored server (AlwaysOnStarter). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [testing.ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class])
class AlwaysOnStartTest {
    private val LINK = "vless://id@127.0.0.1:4433#Test"
    private val CONFIG = "{\"inbounds\":[{\"protocol\":\"socks\",\"port\":10808}],\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":4433}]}}]}"
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        VpnToggle.commandInFlight.set(false)
        V2rayController.activeOperation = null
        V2rayController.pendingOperations.clear()
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED
        VpnServices.clear(app)
        ShadowVpnService.setPrepareResult(null)
        ToggleVpnReceiverTest.wifi(app)
    }

    private lateinit var service: ServiceController<V2rayVPNService>

    private fun alwaysOnStart(): Intent? {
        // Android lists the started service as foreground once onCreate has claimed it
        VpnServices.markRunning(app, V2rayVPNService::class.java)
        service = Robolectric.buildService(V2rayVPNService::class.java, Intent("android.net.VpnService")).create().startCommand(0, 1)
        AlwaysOnSupport.EXECUTOR.submit {}.get()
        VpnToggle.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun alwaysOnStartConnectsTheStoredServer() {
        val editor = VpnToggle.getPreferences(app).edit().clear()
            .putBoolean("flutter.vpn_disclosure_accepted", true)
            .putString("flutter.last_server_link", LINK)
        VpnPrefsWriter("v2ray", LINK, "", "Disconnect", CONFIG, "Test", listOf<String>()).invoke(editor)
        editor.commit()
        // The record of the service Android started blocks START, so the controller stops it first;
        // Android destroys the stopped service and lists it no more
        val stop = alwaysOnStart()
        assertEquals(ServiceCommand.STOP_SERVICE, stop!!.getSerializableExtra("COMMAND"))
        service.withIntent(stop).startCommand(0, 2)
        VpnServices.clear(app)
        service.destroy()
        val start = shadowOf(app).nextStartedService
        assertEquals(V2rayVPNService::class.java.name, start!!.component!!.className)
        assertEquals(ServiceCommand.START_SERVICE, start.getSerializableExtra("COMMAND"))
        // Android runs the started service: the core runs and the home shows the server connected
        VpnServices.markRunning(app, V2rayVPNService::class.java)
        Robolectric.buildService(V2rayVPNService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(V2RayService.getInstance().isRunning)
        assertEquals(ConnectionState.CONNECTED, Robolectric.buildActivity(MainActivity::class.java).setup().get().connectionState())
    }

    @Test
    fun startRules() {
        // Nothing selected: the always-on start connects nothing
        VpnToggle.getPreferences(app).edit().clear().commit()
        assertNull(alwaysOnStart())
        assertEquals(StartOutcome.NOTHING_SELECTED, AlwaysOnSupport.decideStartAction(" ", false, null, true))
        assertEquals(StartOutcome.ALREADY_RUNNING, AlwaysOnSupport.decideStartAction("vless://x", true, null, false))
        assertEquals(StartOutcome.PREPARE, AlwaysOnSupport.decideStartAction("vless://x", false, null, false))
        assertEquals(StartOutcome.CONNECT, AlwaysOnSupport.decideStartAction("vless://x", false, false, true))
        assertEquals(StartOutcome.NO_CONFIG, AlwaysOnSupport.decideStartAction("vless://x", false, false, false))
    }
}
