package app.dodo.dalnetro

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.network.NetworkSwitchReceiver
import app.network.NetworkSwitchPlan
import app.network.NetworkType
import app.util.Utils
import app.v2ray.control.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import testing.VpnServices
import vpn.control.VpnToggle
import xray.tun.V2rayState
import xray.tun.XrayTunSupport
import java.io.File
import java.util.concurrent.TimeUnit

/** Network switching: connected on Wi-Fi, the device moves to mobile and the plan switches the server with its notice. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [testing.ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class])
class MainActivityNetworkSwitchTest {
    private val wifiLink = "vless://8b1e6f3a-0000-4000-8000-000000000001@127.0.0.1:4433?type=tcp#Home"
    private val mobileLink = "vless://8b1e6f3a-0000-4000-8000-000000000002@127.0.0.1:4434?type=tcp#LTE"

    private fun plan(mode: String) = JSONObject()
        .put("schema", 1).put("mode", mode).put("delayMinutes", 0).put("current", NetworkSwitchPlan.linkKeyOf(wifiLink))
        .put("entries", JSONArray()
            .put(JSONObject().put("linkKey", NetworkSwitchPlan.linkKeyOf(wifiLink)).put("name", "Home").put("kind", "wifi"))
            .put(JSONObject().put("linkKey", NetworkSwitchPlan.linkKeyOf(mobileLink)).put("name", "LTE").put("kind", "mobile")))
        .put("targets", JSONObject().put("wifi", NetworkSwitchPlan.linkKeyOf(wifiLink)).put("mobile", NetworkSwitchPlan.linkKeyOf(mobileLink)))
        // the ask texts are read under a key that is a hidden (empty) string in the parser
        .put("texts", JSONObject().put("title", "Network").put("switched", JSONObject().put("mobile", "Switched to @name"))
            .put("", JSONObject().put("mobile", "Use @name instead of @old?")).put("askAction", "Switch").put("askLater", "Later"))
        .toString()

    @Test
    fun wifiToMobileRunsThePlannedSwitchWithItsNotice() {
        VpnToggle.commandInFlight.set(false)
        V2rayController.activeOperation = null
        V2rayController.pendingOperations.clear()
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        VpnServices.clear(activity)
        deviceNetwork(activity, NetworkCapabilities.TRANSPORT_WIFI)
        val subscription = JSONObject().put("id", "s1").put("links", JSONArray().put(wifiLink).put(mobileLink))
        VpnToggle.getPreferences(activity).edit()
            .putString("flutter.subscriptionDataList", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" + JSONArray().put(subscription.toString()))
            .putString("flutter.last_server_link", wifiLink).putString("flutter.last_android_vpn_subscription_id", "s1").commit()
        activity.profile.value = HomeState2("", "", emptyList(), wifiLink, emptySet())

        // Connected on Wi-Fi
        activity.onConnectToggle()
        val start = shadowOf(activity.application).nextStartedService
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        Robolectric.buildService(V2rayVPNService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.CONNECTED, activity.connectionState())
        // the plan the connect wrote (ProviderNetworkSync: these links name no network) is replaced by this one
        activity.ioExecutor.submit {}.get()
        File(activity.filesDir, "dodo-network-plan.json").writeText(plan("on"))

        // The device moves to mobile: the plan's check runs a few seconds later
        deviceNetwork(activity, NetworkCapabilities.TRANSPORT_CELLULAR)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        NetworkSwitchReceiver.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(mobileLink, VpnToggle.getPreferences(activity).getString("flutter.last_server_link", null))
        assertEquals(mobileLink, activity.profile.value.selectedLink)
        // the open app reconnects with the new server (a restart of the running tunnel)
        assertEquals("true", VpnToggle.getPreferences(activity).all["flutter.vpn_surface_transition_requires_restart"].toString())
        val notice = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification("dodo.network-switch", 13684967)
        assertNotNull(notice)
        assertEquals("Switched to LTE", notice.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun planFileRules() {
        val plan = Utils.parseNetworkPlan(plan("ask"))!!
        assertEquals("Use LTE instead of Home?", plan.formatText(plan.resolve(NetworkSwitchPlan.linkKeyOf(wifiLink), NetworkType.MOBILE), NetworkType.MOBILE))
        // a plan whose current server is not among its entries, or of another schema, is no plan
        assertNull(Utils.parseNetworkPlan(plan("ask").replace(NetworkSwitchPlan.linkKeyOf(wifiLink).let { "\"current\":\"$it\"" }, "\"current\":\"${"0".repeat(32)}\"")))
        assertNull(Utils.parseNetworkPlan(JSONObject(plan("on")).put("schema", 2).toString()))
    }
}

/** The device network Android reports: its transport, and the change told to the registered callbacks. */
internal fun deviceNetwork(context: Context, transport: Int) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    // Android reports the change to the registered callbacks
    for (callback in shadowOf(cm).networkCallbacks) callback.onAvailable(cm.activeNetwork!!)
}
