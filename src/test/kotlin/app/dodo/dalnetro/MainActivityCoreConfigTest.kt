package app.dodo.dalnetro

import android.content.Intent
import android.os.Looper
import app.dodo.dalnetro.home.HomeState2
import app.storage.FlutterPrefs
import app.v2ray.control.V2rayController
import com.sun.net.httpserver.HttpServer
import control.ImportSource
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import testing.ShadowVpnBuilder
import testing.VpnServices
import vpn.control.VpnToggle
import vpn.platform.V2RayService
import xray.tun.V2rayState
import xray.tun.XrayTunSupport
import java.net.InetSocketAddress

/**
 * The config the connect hands to the core (read back from the core stand-in) follows the settings
 * pages: the network page's MTU and DNS address family, LAN sharing, the smart routing page's manual
 * rules and default mode, and the routing profile (default mode and DNS) a subscription's answer carries.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp", shadows = [testing.ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class])
class MainActivityCoreConfigTest {
    private lateinit var activity: MainActivity
    private var service: ServiceController<V2rayVPNService>? = null

    @Before
    fun setUp() {
        VpnToggle.commandInFlight.set(false)
        V2rayController.activeOperation = null
        V2rayController.pendingOperations.clear()
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED
        ShadowVpnBuilder.reset()
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        VpnServices.clear(activity)
    }

    @After
    fun tearDown() {
        // The core and its service are process-wide: stopped for the next test
        service?.let {
            activity.onConnectToggle()
            it.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
            VpnServices.clear(activity)
            it.destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Connects the selected server and gives the config the core runs. */
    private fun connect(): JSONObject {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowVpnService.setPrepareResult(null)
        activity.onConnectToggle()
        val start = shadowOf(activity.application).nextStartedService
        assertNotNull(start)
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        service = Robolectric.buildService(V2rayVPNService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return JSONObject(V2RayService.getInstance().runtimeJson)
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun theNetworkAndLanSharingPagesReachTheCore() {
        val screen = ScreenTree(activity)
        activity.navigateTo(HomeRoute.ADVANCED)
        screen.settle()
        screen.click("Tunnel MTU and IPv4/IPv6 preference")
        screen.click("1380")
        screen.click("Prefer IPv4")
        screen.back()
        screen.click("Share the connection on the local network")
        screen.toggle(0)
        screen.toggle(1)
        val password = activity.lanSharing().password
        val link = MainActivityVpnTest.LINK
        VpnToggle.getPreferences(activity).edit().putString("flutter.last_server_link", link).commit()
        activity.profile.value = HomeState2("", "", emptyList(), link, emptySet())

        val config = connect()
        assertEquals(1380, ShadowVpnBuilder.mtu)
        assertEquals("UseIPv4", config.getJSONObject("dns").getString("queryStrategy"))
        val lan = config.getJSONArray("inbounds").objects().single { it.optString("tag") == "dodo-lan-share" }
        assertEquals(10808, lan.getInt("port"))
        assertEquals(password, lan.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0).getString("pass"))
    }

    @Test
    fun thePagesManualRulesAndDefaultModeReachTheCore() {
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Smart routing")
        screen.click("BLOCK")
        screen.type("ads.example")
        screen.click("Save")
        screen.click("Rules only")
        val link = MainActivityVpnTest.LINK
        VpnToggle.getPreferences(activity).edit().putString("flutter.last_server_link", link).commit()
        activity.profile.value = HomeState2("", "", emptyList(), link, emptySet())

        val rules = connect().getJSONObject("routing").getJSONArray("rules").objects()
        val block = rules.first { it.optJSONArray("domain")?.toString()?.contains("ads.example") == true }
        assertEquals("block", block.getString("outboundTag"))
        // rules only: what no rule names goes direct
        assertEquals("direct", rules.last().getString("outboundTag"))
        assertEquals("tcp,udp", rules.last().getString("network"))
    }

    @Test
    fun theSubscriptionsRoutingProfileAndDirectivesReachTheCore() {
        // (a profile's site and IP lists are checked against hidden (empty) patterns and refused,
        // so this profile carries the default mode and DNS only)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/sub") { exchange ->
            exchange.responseHeaders.add("profile-title", "Routed")
            exchange.responseHeaders.add("x-dodo-network-switch", "ask")
            exchange.responseHeaders.add("routing", """{"Name":"Provider DNS","GlobalProxy":false,""" +
                """"RemoteDNSType":"DoH","RemoteDNSDomain":"https://dns.google/dns-query","RemoteDNSIP":"8.8.4.4",""" +
                """"DnsHosts":{"router.lan":"192.168.1.1"},"FakeDNS":true}""")
            val body = (MainActivityVpnTest.LINK + "\n").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            activity.importNow("http://127.0.0.1:${server.address.port}/sub", ImportSource.LINK)
        } finally {
            server.stop(0)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = FlutterPrefs(activity, 0)
        val stored = prefs.getSubscriptions().single()
        val id = stored.getString("id")
        // the provider's directives are kept with the subscription (the network plan reads them)
        assertEquals("ask", stored.getJSONObject("dodoProviderDirectivesV1").getString("x-dodo-network-switch"))
        // the subscription's routing profile is stored for it
        val key = "android_subscription_routing_v1_$id"
        val entry = JSONObject(prefs.getString(key)!!)
        val profileJson = JSONObject(entry.getString("profileJSON"))
        assertEquals("Provider DNS", profileJson.getString("Name"))
        // A stored profile is read back through the domain strategies, a hidden (empty) list, so
        // an entry carrying "DomainStrategy" reads as absent: checked behind it, as the provider
        // sent it
        assertNull(connect.ServerConnector.getStore(activity).storedProfile(id))
        profileJson.remove("DomainStrategy")
        prefs.applyConfig { putString(key, entry.put("profileJSON", profileJson.toString()).toString()) }
        assertEquals("Provider DNS", connect.ServerConnector.getStore(activity).storedProfile(id)!!.name)
        // the service profile switch of the smart routing page is on
        prefs.applyConfig { putBool("smart_routing_provider_enabled", true) }
        val sub = activity.profile.value.subscriptions.single()
        activity.selectServer(sub, sub.servers.single())

        val config = connect()
        val rules = config.getJSONObject("routing").getJSONArray("rules").objects()
        // the profile turns global proxy off: what no rule names goes direct
        assertEquals("direct", rules.last().getString("outboundTag"))
        val dns = config.getJSONObject("dns")
        val addresses = dns.getJSONArray("servers").objects().map { it.getString("address") }
        assertEquals(listOf("fakedns", "https://dns.google/dns-query", "https://dns.google/dns-query"), addresses)
        assertEquals("192.168.1.1", dns.getJSONObject("hosts").getString("router.lan"))
        assertEquals("8.8.4.4", dns.getJSONObject("hosts").getString("dns.google"))
        assertTrue(config.has("fakedns"))
    }
}
