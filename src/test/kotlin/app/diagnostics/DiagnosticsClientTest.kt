package app.diagnostics

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Uploads go to a diagnostics endpoint on 127.0.0.1 (setting dodo.diagnostics.url). */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsClientTest {
    private lateinit var server: HttpServer
    private val requests = ArrayList<List<String?>>()
    private var status = 200
    private var reply = """{"schemaVersion":3,"ok":true}"""
    private var headers = mapOf("Retry-After" to "999999")

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.add(listOf(exchange.requestMethod, exchange.requestURI.path,
                exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().decodeToString()))
            headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("dodo.diagnostics.url", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("dodo.diagnostics.url")
    }

    private fun send(body: String?, credential: AndroidDiagnosticCredential?) =
        DiagnosticsClient().sendRequest("POST", "/api/v3/diagnostics/events", body, credential,
            AtomicReference<HttpURLConnection?>(), Pair(AtomicBoolean(false), null), System.nanoTime())

    @Test
    fun uploadCarriesTheBearerCredentialAndReturnsTheReply() {
        val credential = AndroidDiagnosticCredential("0b6f7a36-1111-4222-8333-444455556666", "a".repeat(43))
        val payload = send("""{"schemaVersion":3,"events":[]}""", credential)
        assertEquals(listOf("POST", "/api/v3/diagnostics/events",
            "Bearer 0b6f7a36-1111-4222-8333-444455556666.${"a".repeat(43)}", """{"schemaVersion":3,"events":[]}"""), requests[0])
        assertEquals(200, payload.version)
        assertArrayEquals(reply.toByteArray(), payload.bytes)
        // Retry-After is clamped to a day
        assertEquals(86_400L, payload.timestamp)
    }

    @Test
    fun redirectsAndBadCredentialsAreRejected() {
        status = 302
        headers = mapOf("Location" to "http://127.0.0.1:1/")
        try {
            send(null, null); fail()
        } catch (e: InvalidInputException) {
            assertEquals("diagnostics_response", e.message)
        }
        try {
            AndroidDiagnosticCredential("not-a-uuid", "a".repeat(43)); fail()
        } catch (e: InvalidInputException) {
            assertEquals("diagnostics_credential", e.message)
        }
    }
}
