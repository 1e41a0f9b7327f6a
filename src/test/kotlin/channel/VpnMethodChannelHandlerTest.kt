package channel

import android.os.Looper
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.vpn.RalsaVoVPNService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import testing.ShadowVpnBuilder
import testing.VpnServices

/**
 * The Flutter host's part, done by hand: the VPN method-channel handler is built with the real
 * MainActivity and called the way the host calls it (method name + arguments); the replies come
 * from NorroFenStore and VpnStateController.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class])
class VpnMethodChannelHandlerTest {
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = errorCode }
        override fun notImplemented() { done = true; error = "notImplemented" }
    }

    private fun VpnMethodChannelHandler.call(method: String, args: Any?): Reply {
        val reply = Reply()
        onMethodCall(MethodCall(method, args), reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    @Test
    fun vpnIntentIsReservedCheckedAndCancelledThroughTheStore() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val android = VpnMethodChannelHandler(activity, 0)

        val generation = android.call("reserveAndroidVpnIntent", mapOf("desiredRunning" to true, "backend" to "v2ray")).value as Long
        assertTrue(generation > 0L)
        assertEquals(true, android.call("isAndroidVpnIntentCurrent", mapOf("generation" to generation)).value)
        assertEquals(false, android.call("isAndroidVpnIntentCurrent", mapOf("generation" to generation - 1)).value)
        assertEquals("bad_args", android.call("reserveAndroidVpnIntent", mapOf("backend" to "v2ray")).error)
        assertEquals("notImplemented", android.call("noSuchMethod", null).error)

        // The sing-box channel: nothing runs, so the status is false and no connection time is known.
        val singBox = VpnMethodChannelHandler(activity, 2)
        assertEquals(false, singBox.call("status", null).value)
        assertEquals(0L, singBox.call("connected_at", null).value)
        assertEquals(true, singBox.call("stop", null).value)
        assertEquals("bad_args", singBox.call("start", mapOf("serverName" to "x")).error)
    }

    @Test
    fun singBoxStartHandsTheTunInboundsPackagesAndDnsToTheTun() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val config = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],\"auto_route\":true,\"exclude_package\":[\"org.example.bank\"]}]," +
            "\"outbounds\":[{\"type\":\"socks\",\"server\":\"127.0.0.1\",\"server_port\":1080}]}"
        shadowOf(activity.application).clearStartedServices()
        ShadowVpnService.setPrepareResult(null) // the user has allowed the VPN
        assertEquals(true, VpnMethodChannelHandler(activity, 2).call("start", mapOf("config" to config, "serverName" to "SB")).value)
        // Android's part: the service the handler started runs
        val start = shadowOf(activity.application).nextStartedService
        VpnServices.markRunning(activity, RalsaVoVPNService::class.java)
        val service = Robolectric.buildService(RalsaVoVPNService::class.java, start).create().startCommand(0, 1)
        repeat(3) { RalsaVoVPNService.executor.submit {}.get(); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(ShadowVpnBuilder.disallowed.contains("org.example.bank"))
        assertTrue(ShadowVpnBuilder.dnsServers.contains("172.19.0.2"))
        // The tunnel ends with the service, as Android ends it
        VpnServices.clear(activity)
        service.destroy()
        RalsaVoVPNService.executor.submit {}.get()
    }
}
