package app.rescue

import org.json.JSONArray
import org.json.JSONObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rescue core starts on 127.0.0.1 for one caller at a time (over the native core stand-in). */
@RunWith(RobolectricTestRunner::class)
class RescueLauncherTest {
    private fun config(outbounds: JSONArray) = JSONObject().put("outbounds", outbounds)
    private fun deadline(ms: Long) = System.nanoTime() / 1_000_000 + ms
    private val vless = JSONArray().put(JSONObject().put("tag", "proxy").put("protocol", "vless")
        .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", "127.0.0.1").put("port", 1)
            .put("users", JSONArray().put(JSONObject().put("id", "0b6f7a36-1111-4222-8333-444455556666")))))))

    @Test
    fun oneRescueCoreAtATime() {
        val launcher = RescueLauncher()
        val started = launcher.connect(config(vless), deadline(5_000)) as ReleasableResource?
        assertNotNull(started)
        assertTrue(started!!.limiter.port > 0)
        assertTrue(started.resource!!.isRunning)
        // the one slot is taken until the core is released
        assertNull(launcher.connect(config(vless), deadline(200)))
        val core = started.resource!!
        started.closeAndRelease()
        assertEquals(0L, core.handle)
        assertEquals(1, RescueLauncher.rescueSlots.availablePermits())
        // a config the core can't run is refused and gives the slot back
        assertNull(launcher.connect(config(JSONArray()), deadline(2_000)))
        assertEquals(1, RescueLauncher.rescueSlots.availablePermits())
    }

    @Test
    fun fetchesThroughTheRescueCoresProxy() {
        val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        origin.createContext("/sub") { exchange ->
            val body = "vless://u@127.0.0.1:443#Rescued\nproxy ${exchange.requestHeaders.getFirst("Proxy-Authorization")}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // a body of unknown length comes chunked
        origin.createContext("/chunked") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("trojan://pw@127.0.0.1:443#A\n".toByteArray()); it.flush(); it.write("trojan://pw@127.0.0.1:444#B".toByteArray()) }
        }
        origin.start()
        // a rescue channel: the share link of a server, turned into the core's config
        val channel = ShareLinkParser.linkToConfig("vless://0b6f7a36-1111-4222-8333-444455556666@127.0.0.1:1?type=tcp&security=none#Channel")!!
        val started = RescueLauncher().connect(channel, deadline(5_000)) as ReleasableResource
        try {
            val url = "http://127.0.0.1:${origin.address.port}/sub"
            val response = ProxiedHttpClient(started.limiter).fetch(url, linkedMapOf("user-agent" to "DoDoApp"), 5_000)
            assertEquals(200, response.version)
            // the proxy's account stays with the proxy
            assertEquals("vless://u@127.0.0.1:443#Rescued\nproxy null", response.stream.readBytes().toString(Charsets.UTF_8))
            response.close()
            val chunked = ProxiedHttpClient(started.limiter).fetch("http://127.0.0.1:${origin.address.port}/chunked", linkedMapOf(), 5_000)
            assertEquals("chunked", chunked.metadata["transfer-encoding"])
            assertEquals("trojan://pw@127.0.0.1:443#A\ntrojan://pw@127.0.0.1:444#B", chunked.stream.readBytes().toString(Charsets.UTF_8))
            chunked.close()
            // another account is refused by the core's inbound
            val stranger = Endpoint("someone", started.limiter.port, "else")
            assertEquals(407, ProxiedHttpClient(stranger).fetch(url, linkedMapOf(), 5_000).version)
        } finally {
            started.closeAndRelease()
            origin.stop(0)
        }
    }

    @Test
    fun onlyShareLinksBecomeChannelConfigs() {
        assertEquals(SourceKind.LINK, ShareLinkParser.classify(" trojan://pw@127.0.0.1:443#T "))
        assertEquals(SourceKind.SUBSCRIPTION, ShareLinkParser.classify("https://sub.example.org/s#label"))
        assertNull(ShareLinkParser.classify("http://sub.example.org/s"))
        assertNull(ShareLinkParser.classify("vless://u@h:1\u202e"))
        // a subscription address is no channel; a link's config keeps only its outbounds, "proxy" first
        assertNull(ShareLinkParser.linkToConfig("https://sub.example.org/s"))
        val config = ShareLinkParser.linkToConfig("vless://0b6f7a36-1111-4222-8333-444455556666@127.0.0.1:443?type=tcp&security=none#C")!!
        assertEquals("proxy", config.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
        assertTrue(!config.has("inbounds") && !config.has("routing") && !config.has("dns"))
    }
}
