package app.json

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The config repairs and checks made before a profile reaches the native core. */
@RunWith(RobolectricTestRunner::class)
class ConfigJsonUtilsTest {
    private val config = """{"outbounds":[{"tag":"proxy","protocol":"VLESS","settings":{"vnext":[{"address":"example.org","port":443}]},
        "streamSettings":{"network":"tcp","finalmask":{"tcp":[{"type":"fragment"},{"type":"fragment"},{"type":"header-custom"}]}}},
        {"tag":"dns-out","protocol":"dns","settings":{"rules":[{"qtype":1}]}},{"settings":{}}]}"""

    @Test
    fun repairsRemoveTheNamedFieldsAndKeepTheFirstFragmentMask() {
        val root = JSONObject(config)
        assertEquals(listOf("$.outbounds[0].streamSettings.network"), ConfigJsonUtils.findFieldPaths(root, "network", "$"))
        assertFalse(ConfigJsonUtils.hasField(root, "network", ".outbounds[0].streamSettings"))
        assertTrue(ConfigJsonUtils.keepFirstFragmentMask(root.getJSONArray("outbounds").getJSONObject(0)))
        assertEquals(2, root.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("finalmask").getJSONArray("tcp").length())
        assertEquals(listOf("example.org"), ConfigJsonUtils.outboundHosts(root))
    }

    @Test
    fun theNewCoreGetsLowerCaseProtocolsAndRejectsAnOutboundWithoutOne() {
        val (adapted, notes, rejected) = ConfigJsonUtils.adaptForNewCore(JSONObject(config))
        assertEquals("vless", adapted.getJSONArray("outbounds").getJSONObject(0).getString("protocol"))
        assertEquals(listOf("$.outbounds[2]: an outbound without a protocol is not supported by the Rust core"), rejected.map { it.render() })
        assertTrue(notes.single().contains("lower case"))
        assertEquals(listOf("DNS rule qType spelled for the new core on $.outbounds[1]"), ConfigJsonUtils.normalizeOutboundConfig(adapted))
    }

    @Test
    fun aStandardRoutingDomainStrategyIsKept() {
        val root = JSONObject("""{"routing":{"domainStrategy":"AsIs"}}""")
        assertEquals(emptyList<String>(), ConfigJsonUtils.normalizeOutboundConfig(root))
        assertEquals("AsIs", root.getJSONObject("routing").getString("domainStrategy"))
    }

    @Test
    fun theCoreRefusingAProfileNoRepairFitsEndsTheOpen() {
        try {
            XrayProfileOpener.openProfile(JSONObject("""{"inbounds":[]}""")) {}
            fail()
        } catch (e: IllegalStateException) {
            assertTrue(e.message, e.message!!.contains("no outbounds"))
        }
        val opened = XrayProfileOpener.openProfile(JSONObject("""{"outbounds":[{"tag":"proxy","protocol":"freedom"}]}""")) {}
        assertTrue(opened.notes.isEmpty())
        opened.core.close()
    }
}
