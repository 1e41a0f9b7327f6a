package app.layout

import app.directory.BackendDirectory
import app.storage.FlutterPrefs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The block list request's outcomes (Cache.fetchBlocks) and what the backend directory learns from them. */
@RunWith(RobolectricTestRunner::class)
class BlockListFetchTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val property = System.getProperty("dodo.provider_content.url")

    @After
    fun stop() {
        server.stop(0)
        if (property == null) System.clearProperty("dodo.provider_content.url") else System.setProperty("dodo.provider_content.url", property)
    }

    @Test
    fun notModifiedKeepsTheListAndARetryableStatusOrBadBodyGivesNothing() {
        var status = 503
        server.createContext("/api/provider-content/v1/blocks") { exchange ->
            val code = if (exchange.requestHeaders.getFirst("If-None-Match") == "\"e1\"") 304 else status
            val body = if (code == 200) "not json".toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("dodo.provider_content.url", "http://127.0.0.1:${server.address.port}")
        val prefs = FlutterPrefs(RuntimeEnvironment.getApplication(), 0)
        val directory = BackendDirectory(prefs)
        val origin = directory.candidateOrigins().single()

        assertSame(SimpleRule.SECONDARY, Cache.fetchBlocks(directory, "\"e1\""))
        assertEquals(origin, prefs.getString("dodo.android.backend_directory.last_good.v1"))
        // a retryable status counts against the origin
        assertSame(SimpleRule.PRIMARY, Cache.fetchBlocks(directory, null))
        assertEquals(null, prefs.getString("dodo.android.backend_directory.last_good.v1"))
        // an answer that is no rule list is nothing usable
        status = 200
        assertSame(SimpleRule.PRIMARY, Cache.fetchBlocks(directory, null))
        // nothing listens on the set base: an I/O failure
        System.setProperty("dodo.provider_content.url", "http://127.0.0.1:9")
        assertSame(SimpleRule.PRIMARY, Cache.fetchBlocks(directory, null))
    }
}
