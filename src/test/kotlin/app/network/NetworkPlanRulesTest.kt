package app.network

import app.storage.FlutterPrefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules the plan writer rests on: directives over provider settings, a server's network, the plan's shape. */
@RunWith(RobolectricTestRunner::class)
class NetworkPlanRulesTest {
    private val settings = ProviderNetworkSettings(emptyMap(), listOf(SubstringRule("lte", NetworkType.MOBILE)),
        NetworkSwitchSettings(GeoDataManager.ASK, 3), true, null)

    @Test
    fun headerValuesWinOverTheProvidersSettingsAndBadValuesAreIgnored() {
        val result = NetworkDirectives.parseDirectives(mapOf("x-dodo-network-switch" to " ON ", "x-dodo-network-switch-delay" to "25"), settings)
        assertEquals(GeoDataManager.ON, result.mode)
        assertEquals(3, result.delayMinutes)
        assertEquals(7, NetworkDirectives.parseDirectives(mapOf("x-dodo-network-switch-delay" to "07"), null).delayMinutes)
        assertFalse(NetworkDirectives.parseDirectives(mapOf("x-dodo-network-filter" to "off"), settings).isActive)
    }

    @Test
    fun aLinksOwnTagWinsOverTheRulesAndAnInactiveFilterGivesNoNetworks() {
        val result = NetworkDirectives.parseDirectives(emptyMap(), settings)
        val buffers = arrayListOf(Buffer("a", "My LTE", NetworkType.WIFI, null), Buffer("b", "Fast LTE 2", null, null), Buffer("c", "Paris", null, null))
        assertEquals(mapOf("a" to NetworkType.WIFI, "b" to NetworkType.MOBILE), NetworkDirectives.resolveRules(buffers, result))
        assertEquals(emptyMap<String, NetworkType>(), NetworkDirectives.resolveRules(buffers,
            NetworkDirectives.parseDirectives(mapOf("x-dodo-network-filter" to "off"), settings)))
    }

    @Test
    fun anOffModeOrAnUnboundServerGivesAPlanWithoutTargetsAndAnUnknownServerNoPlan() {
        val context = RuntimeEnvironment.getApplication()
        val wifi = "vless://u@127.0.0.1:1#Home%20%5Bdodo%3Awifi%5D"
        val other = "vless://u@127.0.0.1:2#Other"
        val subscription = JSONObject().put("id", "s1").put("links", org.json.JSONArray().put(wifi).put(other))
            .put("dodoProviderDirectivesV1", JSONObject().put("x-dodo-network-switch", "off"))
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", listOf(subscription.toString())) }
        val file = File(context.filesDir, "dodo-network-plan.json")

        ProviderNetworkSync.writePlan(context, wifi)
        val off = JSONObject(file.readText())
        assertEquals("off", off.getString("mode"))
        assertEquals(0, off.getJSONObject("targets").length())

        subscription.put("dodoProviderDirectivesV1", JSONObject())
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", listOf(subscription.toString())) }
        ProviderNetworkSync.writePlan(context, wifi)
        val on = JSONObject(file.readText())
        // the tagged server keeps Wi-Fi, the untagged one serves mobile
        assertEquals(NetworkSwitchPlan.linkKeyOf(other), on.getJSONObject("targets").getString("mobile"))
        assertEquals("wifi", on.getJSONArray("entries").getJSONObject(0).getString("kind"))

        ProviderNetworkSync.writePlan(context, "vless://u@127.0.0.1:3#Gone")
        assertFalse(file.exists())
        assertNull(ProviderNetworkSync.parseResponse("{\"providerId\":\"p\"}"))
    }
}
