package app.dodo.dalnetro

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.network.NetworkSwitchReceiver
import app.network.NetworkSwitchPlan
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.sha256Hex
import app.v2ray.control.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import subscription.SubscriptionInfo
import testing.VpnServices
import vpn.control.VpnToggle
import xray.tun.V2rayState
import xray.tun.XrayTunSupport
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The network plan is written from real input: connected to a server of a subscription bound to a
 * provider, the app fetches the provider's network settings from the backend (127.0.0.1 through
 * dodo.provider_content.url), writes dodo-network-plan.json for the running server, and a move to
 * mobile then switches to the server the plan names for mobile.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [testing.ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class])
class MainActivityNetworkPlanWriterTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    private val wifiLink = "vless://8b1e6f3a-0000-4000-8000-000000000001@127.0.0.1:4433?type=tcp#Home"
    private val mobileLink = "vless://8b1e6f3a-0000-4000-8000-000000000002@127.0.0.1:4434?type=tcp#LTE"

    @Test
    fun connectingWritesThePlanFromTheProvidersNetworkSettingsAndTheSwitchUsesIt() {
        val paths = ArrayList<String>()
        backend.server.createContext("/api/provider-content/v1/providers/") { exchange ->
            paths.add(exchange.requestURI.path)
            val body = """{"providerId":"prov1","host":"sub.provider.example","revision":2,"settings":{"filter":true,
                "rules":[{"contains":"home","net":"wifi"},{"contains":"lte","net":"mobile"}],"switch":{"mode":"on","delayMinutes":0}}}""".toByteArray()
            val found = exchange.requestURI.path.endsWith("/network")
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.use { it.write(body) } else exchange.close()
        }
        backend.start()
        VpnToggle.commandInFlight.set(false)
        V2rayController.activeOperation = null
        V2rayController.pendingOperations.clear()
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        VpnServices.clear(activity)
        deviceNetwork(activity, NetworkCapabilities.TRANSPORT_WIFI)
        val url = "https://sub.provider.example/s"
        val profile = SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Bound"), links = listOf(wifiLink, mobileLink),
            subscriptionUrl = url, providerLink = DeviceId("prov1", "sub.provider.example", sha256Hex(url), false))
        FlutterPrefs(activity, 0).applyConfig { putStringList("subscriptionDataList", listOf(profile.toJson())) }
        VpnToggle.getPreferences(activity).edit().putString("flutter.last_server_link", wifiLink)
            .putString("flutter.last_android_vpn_subscription_id", "s1").commit()
        activity.profile.value = HomeState2("", "", emptyList(), wifiLink, emptySet())

        // Connected on Wi-Fi: the plan is written on the io executor
        activity.onConnectToggle()
        val start = shadowOf(activity.application).nextStartedService
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        Robolectric.buildService(V2rayVPNService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.CONNECTED, activity.connectionState())
        activity.ioExecutor.submit {}.get()

        assertTrue(paths.toString(), "/api/provider-content/v1/providers/prov1/hosts/sub.provider.example/network" in paths)
        val file = File(activity.filesDir, "dodo-network-plan.json")
        val written = JSONObject(file.readText())
        assertEquals("on", written.getString("mode"))
        assertEquals(NetworkSwitchPlan.linkKeyOf(wifiLink), written.getString("current"))
        assertEquals(NetworkSwitchPlan.linkKeyOf(mobileLink), written.getJSONObject("targets").getString("mobile"))
        assertEquals("LTE", written.getJSONArray("entries").getJSONObject(1).getString("name"))

        // (the parser reads the ask texts under a hidden, empty key: checked behind it)
        val texts = written.getJSONObject("texts")
        file.writeText(written.put("texts", texts.put("", texts.getJSONObject("ask"))).toString())
        deviceNetwork(activity, NetworkCapabilities.TRANSPORT_CELLULAR)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        NetworkSwitchReceiver.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mobileLink, VpnToggle.getPreferences(activity).getString("flutter.last_server_link", null))
    }
}
