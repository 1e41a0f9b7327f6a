package app.json

import app.connection.parseTcpConnectionIds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** The rules the native core's start rests on: the prepared config, the address cache, the snapshot. */
@RunWith(RobolectricTestRunner::class)
class NewCoreManagerTest {
    private val config = """{
      "inbounds":[{"tag":"socks","protocol":"socks","listen":"127.0.0.1","port":10808},
                  {"tag":"tun-in","protocol":"TUN","sniffing":{"enabled":true}},
                  {"tag":"dodo-app-tunnel","protocol":"socks","listen":"127.0.0.1","port":10809}],
      "outbounds":[{"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"VPN.example","port":443,
                    "users":[{"id":"8b1e6f3a-0000-4000-8000-000000000001","encryption":"none"}]}]}},
                   {"tag":"direct","protocol":"freedom"}],
      "dns":{"hosts":{"FULL:Vpn.Example":["10.0.0.7","not an ip"]}},
      "routing":{"rules":[{"inboundTag":"tun-in","outboundTag":"proxy"},{"inboundTag":["socks"],"outboundTag":"direct"}]}
    }"""

    @Test
    fun aPinnedServerNeedsNoLookupAndTheInboundsAreRebuiltAroundOneTun() {
        val prepared = NewCoreManager.buildRuntimeConfig(config,
            """{"tag":"dodo-lan-share","protocol":"socks","listen":"0.0.0.0","port":20808}""")
        val out = JSONObject(prepared.json)
        // The config's own mapping pins the name: no lookup, nothing cached
        assertEquals("[\"10.0.0.7\"]", out.getJSONObject("dns").getJSONObject("hosts").getJSONArray("vpn.example").toString())
        assertFalse(AddressCache.entries.containsKey("vpn.example"))
        // One loopback TUN inbound with the original's tag and sniffing, the LAN inbound beside it,
        // and the app's loopback inbound carried over; the SOCKS inbound is gone
        val inbounds = out.getJSONArray("inbounds")
        assertEquals(listOf("tun-in", "dodo-lan-share", "dodo-app-tunnel"), (0 until inbounds.length()).map { inbounds.getJSONObject(it).getString("tag") })
        assertEquals("127.0.0.1", inbounds.getJSONObject(0).getString("listen"))
        assertTrue(inbounds.getJSONObject(1).getJSONObject("sniffing").getBoolean("enabled"))
        assertTrue(prepared.adaptations.contains("removed 2 extra local inbound(s)"))
        // The rule of the TUN inbound takes the LAN inbound too; the other stays
        val rules = out.getJSONObject("routing").getJSONArray("rules")
        assertEquals("[\"tun-in\",\"dodo-lan-share\"]", rules.getJSONObject(0).getJSONArray("inboundTag").toString())
        assertEquals("[\"socks\"]", rules.getJSONObject(1).getJSONArray("inboundTag").toString())
        assertEquals(1500, prepared.tunMtu)
    }

    @Test
    fun theAddressCacheRestoresFreshHostsOnly() {
        val dir = Files.createTempDirectory("cache").toFile()
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        val file = File(dir, "dodo-server-addresses-v1.json")
        file.writeText(JSONObject()
            .put("fresh.example", JSONObject().put("addresses", org.json.JSONArray(listOf("10.0.0.1", "bad"))).put("savedAt", now - day))
            .put("old.example", JSONObject().put("addresses", org.json.JSONArray(listOf("10.0.0.2"))).put("savedAt", now - 15 * day))
            .put("10.0.0.3", JSONObject().put("addresses", org.json.JSONArray(listOf("10.0.0.3"))).put("savedAt", now))
            .put("bad_host", JSONObject().put("addresses", org.json.JSONArray(listOf("10.0.0.4"))).put("savedAt", now))
            .put("nostamp.example", JSONObject().put("addresses", org.json.JSONArray(listOf("10.0.0.5"))))
            .toString())
        AddressCache.entries.clear()
        AddressCache.restore(file)
        assertEquals(setOf("fresh.example"), AddressCache.entries.keys)
        assertEquals(listOf("10.0.0.1"), AddressCache.entries["fresh.example"]!!.entries)
        // Bound once per file: a second restore reads nothing
        AddressCache.entries.clear()
        AddressCache.restore(file)
        assertTrue(AddressCache.entries.isEmpty())
        // More than 256 hosts: the earliest stored go
        for (i in 0 until 258) AddressCache.entries["h$i.example"] = TimedList(now, listOf("10.0.0.9"))
        assertTrue(AddressCache.trim())
        assertEquals(256, AddressCache.entries.size)
        assertFalse(AddressCache.entries.containsKey("h0.example"))
        AddressCache.entries.clear()
    }

    @Test
    fun theSnapshotGivesTheTcpConnectionsToClose() {
        assertEquals(listOf(3L, 9L), parseTcpConnectionIds("""[{"id":3,"network":"tcp"},{"id":4,"network":"udp"},{"id":9,"network":"TCP"}]"""))
        assertNull(parseTcpConnectionIds("not json"))
    }
}
