package app.routing

import app.storage.FlutterPrefs
import app.subscription.Resolved
import app.subscription.SubscriptionClient
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Routing profiles fetched from a local HTTPS server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionRouterTest {
    private lateinit var server: HttpsServer
    private lateinit var prefs: FlutterPrefs
    private val hits = AtomicInteger()
    private val received = ArrayList<Pair<String, SmartRoutingProfile>>()
    private lateinit var base: String

    @Before
    fun setUp() {
        val dir = Files.createTempDirectory("routing-tls").toFile()
        val store = File(dir, "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "secret1",
            "-keypass", "secret1", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
        ).redirectErrorStream(true).start()
        process.inputStream.readBytes()
        check(process.waitFor() == 0)
        val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, "secret1".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "secret1".toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        val serverContext = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val clientContext = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { host, _ -> host == "127.0.0.1" }

        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverContext)
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            val (status, body, location) = when (exchange.requestURI.path) {
                "/r" -> Triple(302, "", "/p")
                "/x" -> Triple(302, "", "https://127.0.0.1:1/p")
                "/p" -> Triple(200, """{"Name":"Fetched","GlobalProxy":false}""", null)
                "/off" -> Triple(200, "dodo://routing/off", null)
                "/sub" -> Triple(200, "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443#A\n", null)
                else -> Triple(404, "", null)
            }
            location?.let { exchange.responseHeaders.add("Location", it) }
            if (exchange.requestURI.path == "/sub") exchange.responseHeaders.add("autorouting", "$base/r")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
        base = "https://127.0.0.1:${server.address.port}"
        prefs = FlutterPrefs(RuntimeEnvironment.getApplication(), 0)
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun router() = SubscriptionRouter(prefs) { id, profile -> received += id to profile }

    private fun stored(id: String): JSONObject? =
        prefs.getString("android_subscription_routing_v1_$id")?.let { JSONObject(it) }

    @Test
    fun fetchesProfileThroughSameOriginRedirect() {
        router().updateProfile("sub-1", null, "$base/r")
        assertEquals(2, hits.get())
        assertEquals("sub-1", received.single().first)
        assertEquals("Fetched", received.single().second.name)
        assertFalse(received.single().second.globalProxy)
        val entry = stored("sub-1")!!
        assertEquals(1, entry.getInt("version"))
        assertEquals("$base/r", entry.getString("sourceUrl"))
        assertTrue(entry.has("fetchedAt"))
        assertTrue(entry.getString("metadataSignature").matches(Regex("[0-9a-f]{64}")))
    }

    @Test
    fun aFetchedSubscriptionsAutoroutingSourceIsFetchedForIt() {
        val added = SubscriptionClient(RuntimeEnvironment.getApplication()).addLink("$base/sub", false, null)
        val id = (added as Resolved).entries.single() as String
        assertEquals(3, hits.get())
        val entry = stored(id)!!
        assertEquals("$base/r", entry.getString("sourceUrl"))
        assertTrue(entry.getString("profileJSON").contains("Fetched"))
        assertTrue(entry.has("fetchedAt"))
    }

    @Test
    fun inlineProfileIsStoredWithoutFetching() {
        router().updateProfile("sub-2", """{"Name":"Inline","GlobalProxy":"0"}""", null)
        assertEquals(0, hits.get())
        assertEquals("Inline", received.single().second.name)
        assertTrue(stored("sub-2")!!.getString("profileJSON").contains("Inline"))
    }

    @Test
    fun crossOriginRedirectIsRejectedAndRemembered() {
        router().updateProfile("sub-3", null, "$base/x")
        assertEquals(1, hits.get())
        assertTrue(received.isEmpty())
        val entry = stored("sub-3")!!
        assertTrue(entry.has("lastFailureAt"))
        assertFalse(entry.has("fetchedAt"))
    }

    @Test
    fun offAnswerIsCachedAndClearRemovesEntries() {
        val router = router()
        router.updateProfile("sub-4", null, "$base/off")
        assertEquals(1, hits.get())
        assertNull(router.storedProfile("sub-4"))
        assertTrue(stored("sub-4")!!.has("fetchedAt"))
        // same source and signature: the day-long cache answers, no new request
        router.updateProfile("sub-4", null, "$base/off")
        assertEquals(1, hits.get())

        router.clearStoredRoutes()
        assertNull(stored("sub-4"))
    }

    @Test
    fun invalidInputsStoreNothing() {
        val router = router()
        router.updateProfile("sub-5", null, "http://127.0.0.1:${server.address.port}/p")
        router.updateProfile("bad id/5", null, "$base/p")
        router.updateProfile("sub-5", "not a profile", null)
        assertEquals(0, hits.get())
        assertNull(stored("sub-5"))
    }
}
