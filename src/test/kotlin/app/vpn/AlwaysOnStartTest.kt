package app.vpn

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.vpn.ToggleVpnReceiverTest
import app.v2ray.control.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import testing.VpnServices
import vpn.control.VpnPrefsWriter
import vpn.control.VpnToggle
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

    private fun alwaysOnStart(): Intent? {
        Robolectric.buildService(V2rayVPNService::class.java, Intent("android.net.VpnService")).create().startCommand(0, 1)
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
        val start = alwaysOnStart()
        assertEquals(V2rayVPNService::class.java.name, start!!.component!!.className)
        assertEquals(ServiceCommand.START_SERVICE, start.getSerializableExtra("COMMAND"))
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
