package app.xray.config

import app.routing.SmartRouting
import app.storage.FlutterPrefs
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoTunDnsBridge
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoTunMtu
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigBuildingTest {

    private fun vlessOutbound() = linkedMapOf<String, Any?>(
        "tag" to "proxy",
        "protocol" to "vless",
        "settings" to linkedMapOf(
            "vnext" to listOf(
                linkedMapOf(
                    "address" to "203.0.113.7",
                    "port" to 443,
                    "users" to listOf(linkedMapOf("id" to "b831381d-6324-4d53-ad4f-8cda48b30811", "encryption" to "none", "flow" to null)),
                ),
            ),
        ),
        "streamSettings" to linkedMapOf("network" to "tcp", "security" to "tls", "tlsSettings" to linkedMapOf("serverName" to "example.com")),
        "mux" to null,
    )

    @Test
    fun serverAndRoutingSettingsGiveTheCoreConfig() {
        val base = XrayConfigBuilder("proxy", vlessOutbound()).build()

        val inbound = base.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("socks", inbound.getString("protocol"))
        assertEquals(1080, inbound.getInt("port"))
        assertEquals("127.0.0.1", inbound.getString("listen"))
        assertFalse(inbound.getJSONObject("settings").has("address"))
        val outbounds = base.getJSONArray("outbounds")
        assertEquals("203.0.113.7", outbounds.getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        assertFalse(outbounds.getJSONObject(0).has("mux"))
        assertEquals("UseIp", outbounds.getJSONObject(1).getJSONObject("settings").getString("domainStrategy"))
        assertEquals(0, outbounds.getJSONObject(2).getJSONObject("settings").length())
        assertEquals(JSONArray(listOf("8.8.8.8", "8.8.4.4")).toString(), base.getJSONObject("dns").getJSONArray("servers").toString())

        // the routing settings page writes these preferences
        val prefs = FlutterPrefs(RuntimeEnvironment.getApplication(), 0)
        prefs.applyConfig {
            putString("smart_routing_manual_block_sites", "ads.example")
            putBool("smart_routing_manual_global_proxy", true)
        }
        val routed = JSONObject(SmartRouting(prefs).buildRoutingConfig(base.toString(), false, null))
        val rules = routed.getJSONObject("routing").getJSONArray("rules")
        val block = rules.getJSONObject(0)
        assertEquals("block", block.getString("outboundTag"))
        assertEquals("domain:ads.example", block.getJSONArray("domain").getString(0))
        assertTrue(routed.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("enabled"))

        // no tun inbound: the default MTU
        assertEquals(1500, DodoTunMtu.fromConfiguration(routed.toString()))
    }

    @Test
    fun tunMtuRules() {
        fun config(vararg mtus: Any?) = JSONObject().put("inbounds", JSONArray().apply {
            mtus.forEach { mtu -> put(JSONObject().put("protocol", "tun").put("settings", JSONObject().apply { if (mtu != null) put("mtu", mtu) })) }
        }).toString()
        assertEquals(1400, DodoTunMtu.fromConfiguration(config(1400)))
        assertEquals(1500, DodoTunMtu.fromConfiguration(config(null)))
        assertThrows(IllegalArgumentException::class.java) { DodoTunMtu.fromConfiguration(config(1200)) }
        assertThrows(IllegalArgumentException::class.java) { DodoTunMtu.fromConfiguration(config("1400")) }
        assertThrows(IllegalArgumentException::class.java) { DodoTunMtu.fromConfiguration(config(1400, 1400)) }
    }

    @Test
    fun hysteria2Config() {
        val json = Hysteria2Config(
            host = "hy.example", port = null, portRanges = listOf(" 20000:30000 ", "x", "31000"),
            hopInterval = "2s", password = " secret ", serverName = " ", alpn = null, fingerprint = "chrome",
            obfsType = "Salamander", obfsPassword = "mask", pinnedCertSha256 = "AB:".repeat(31) + "AB",
            verifyName = null, echConfigList = null, reserved = null, upMbps = 100.0, downMbps = 0.0,
        ).toJson()
        val proxy = json.getJSONArray("outbounds").getJSONObject(0)
        assertEquals(20000, proxy.getJSONObject("settings").getInt("port"))
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("secret", stream.getJSONObject("hysteriaSettings").getString("auth"))
        val tls = stream.getJSONObject("tlsSettings")
        assertEquals("hy.example", tls.getString("serverName"))
        assertEquals("h3", tls.getJSONArray("alpn").getString(0))
        assertEquals("ab".repeat(32), tls.getString("pinnedPeerCertSha256"))
        val mask = stream.getJSONObject("finalmask")
        assertEquals("mask", mask.getJSONArray("udp").getJSONObject(0).getJSONObject("settings").getString("password"))
        assertEquals("100 mbps", mask.getJSONObject("quicParams").getString("brutalUp"))
        assertFalse(mask.getJSONObject("quicParams").has("brutalDown"))
        val hop = mask.getJSONObject("quicParams").getJSONObject("udpHop")
        assertEquals("20000-30000,31000", hop.getString("ports"))
        assertEquals(5, hop.getInt("interval"))
        assertEquals("dodo-dns", json.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"))

        assertThrows(IllegalArgumentException::class.java) {
            Hysteria2Config("h", 70000, null, null, "p", null, null, null, null, null, null, null, null, null, null, null).toJson()
        }
        assertThrows(IllegalArgumentException::class.java) {
            Hysteria2Config("h", 443, null, null, "  ", null, null, null, null, null, null, null, null, null, null, null).toJson()
        }
    }
}
