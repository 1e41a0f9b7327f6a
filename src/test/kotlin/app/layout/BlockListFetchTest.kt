package app.layout

import app.dodo.dalnetro.LocalBackend
import app.directory.BackendDirectory
import app.storage.FlutterPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The block list request's outcomes (Cache.fetchBlocks) and what the backend directory learns from them. */
@RunWith(RobolectricTestRunner::class)
class BlockListFetchTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")
    private val server = backend.server

    @Test
    fun notModifiedKeepsTheListAndARetryableStatusOrBadBodyGivesNothing() {
        var status = 503
        server.createContext("/api/provider-content/v1/blocks") { exchange ->
            val code = if (exchange.requestHeaders.getFirst("If-None-Match") == "\"e1\"") 304 else status
            val body = if (code == 200) "not json".toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        backend.start()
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
