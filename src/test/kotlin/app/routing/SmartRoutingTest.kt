package app.routing

import app.storage.FlutterPrefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmartRoutingTest {
    private lateinit var prefs: FlutterPrefs
    private lateinit var routing: SmartRouting

    private val config = """{"inbounds":[{"tag":"socks","protocol":"socks","port":10808}],""" +
        """"outbounds":[{"tag":"proxy","protocol":"vless"},{"tag":"direct","protocol":"freedom"}],""" +
        """"routing":{"rules":[{"type":"field","port":"53","outboundTag":"proxy"}]}}"""

    @Before
    fun setUp() {
        prefs = FlutterPrefs(RuntimeEnvironment.getApplication(), 0)
        routing = SmartRouting(prefs)
    }

    private fun put(key: String, value: Any) {
        val editor = prefs.prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean("flutter.$key", value)
            else -> editor.putString("flutter.$key", value.toString())
        }
        editor.commit()
    }

    @Test
    fun manualListsBecomeRulesAheadOfExistingOnes() {
        put("smart_routing_manual_direct_sites", "example.com\n# comment\n*.ya.ru; https://news.example.org/path")
        put("smart_routing_manual_proxy_sites", "full:blocked.example")
        put("smart_routing_manual_block_ip", "10.1.0.0/16")
        put("smart_routing_manual_global_proxy", false)

        val built = JSONObject(routing.buildRoutingConfig(config, false, null))

        val sniffing = built.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing")
        assertTrue(sniffing.getBoolean("enabled"))
        // a blackhole outbound is added for the block rule, the existing direct outbound is reused
        val outbounds = built.getJSONArray("outbounds")
        assertEquals(3, outbounds.length())
        assertEquals("block", outbounds.getJSONObject(2).getString("tag"))
        assertEquals("blackhole", outbounds.getJSONObject(2).getString("protocol"))

        val routingJson = built.getJSONObject("routing")
        assertEquals("IPIfNonMatch", routingJson.getString("domainStrategy"))
        val rules = routingJson.getJSONArray("rules")
        // block, proxy, direct, then the existing rule, then the catch-all direct rule
        assertEquals(5, rules.length())
        assertEquals("block", rules.getJSONObject(0).getString("outboundTag"))
        assertEquals("proxy", rules.getJSONObject(1).getString("outboundTag"))
        assertEquals("full:blocked.example", rules.getJSONObject(1).getJSONArray("domain").getString(0))
        val direct = rules.getJSONObject(2)
        assertEquals("direct", direct.getString("outboundTag"))
        val domains = direct.getJSONArray("domain")
        assertEquals("domain:example.com", domains.getString(0))
        assertEquals("domain:ya.ru", domains.getString(1))
        assertEquals("53", rules.getJSONObject(3).getString("port"))
        val catchAll = rules.getJSONObject(4)
        assertEquals("tcp,udp", catchAll.getString("network"))
        assertEquals("direct", catchAll.getString("outboundTag"))
    }

    @Test
    fun nothingToAddReturnsConfigUnchanged() {
        assertEquals(config, routing.buildRoutingConfig(config, true, null))
        // invalid JSON is passed through when there is something to add
        put("smart_routing_manual_global_proxy", false)
        assertEquals("{not json", routing.buildRoutingConfig("{not json", false, null))
    }

    @Test
    fun russiaDirectFlags() {
        assertFalse(routing.isRussiaDirect())
        put("smart_routing_ru_market_direct", true)
        assertTrue(routing.isRussiaDirect())
        // the explicit everything-direct value wins, also when false
        put("smart_routing_ru_everything_direct", false)
        assertFalse(routing.isRussiaDirect())
    }

    @Test
    fun profileImportAndDnsRouting() {
        val text = """  {"Name":"Provider A","GlobalProxy":false,"RemoteDns":"9.9.9.9","RouteOrder":"DIRECT-proxy-block"} """
        assertTrue(routing.importProfile(text))
        assertNotNull(prefs.getString("smart_routing_provider_profile_json"))
        assertFalse(routing.importProfile("   "))
        assertFalse(routing.importProfile("{\"Unknown\":1}"))

        val profile = RoutingConfig.parseRoutingInput(text)!!
        assertEquals("Provider A", profile.name)
        assertFalse(profile.globalProxy)
        assertEquals("direct-proxy-block", profile.routeOrder)
        assertEquals("9.9.9.9", profile.providerOptions["RemoteDNSIP"])
        assertEquals("DoU", profile.providerOptions["RemoteDNSType"])

        val built = JSONObject(routing.buildRoutingConfig(config, false, profile))
        val dns = built.getJSONObject("dns")
        assertEquals("dodo-routing-dns-remote", dns.getString("tag"))
        val remote = dns.getJSONArray("servers").getJSONObject(0)
        assertEquals("9.9.9.9", remote.getString("address"))
        assertEquals("dodo-routing-dns-remote", remote.getString("tag"))
        assertEquals("dodo-routing-dns-domestic", dns.getJSONArray("servers").getJSONObject(1).getString("tag"))
        val rules = built.getJSONObject("routing").getJSONArray("rules")
        // DNS rules come first: remote DNS through the proxy, domestic DNS through a ForceIP direct outbound
        assertEquals("proxy", rules.getJSONObject(0).getString("outboundTag"))
        assertEquals("dodo-routing-dns-direct", rules.getJSONObject(1).getString("outboundTag"))
        val outbounds = built.getJSONArray("outbounds")
        val dnsDirect = outbounds.getJSONObject(outbounds.length() - 1)
        assertEquals("dodo-routing-dns-direct", dnsDirect.getString("tag"))
        assertEquals("ForceIP", dnsDirect.getJSONObject("streamSettings").getJSONObject("sockopt").getString("domainStrategy"))
        // the profile turns global proxy off: everything else goes direct
        val last = rules.getJSONObject(rules.length() - 1)
        assertEquals("direct", last.getString("outboundTag"))
    }

    @Test
    fun offKeywordAndRejectedProfiles() {
        assertNull(RoutingConfig.parseRoutingInput("{\"Name\":\"only a name\"}"))
        assertNull(RoutingConfig.parseRoutingInput("{\"GlobalProxy\":\"maybe\"}"))
        assertNull(RoutingConfig.parseRoutingInput("{\"GlobalProxy\":true,\"globalproxy\":false}"))
        assertNull(RoutingConfig.parseRoutingInput("{\"GlobalProxy\":true,\"RemoteDns\":\"9.9.9.9\",\"DNS\":{\"servers\":[\"1.1.1.1\"]},\"RemoteDNSIP\":\"1.1.1.1\"}"))
        assertNull(RoutingConfig.parseRoutingInput("{\"GlobalProxy\":true} trailing"))
    }
}
