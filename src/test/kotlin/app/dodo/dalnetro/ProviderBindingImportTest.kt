package app.dodo.dalnetro

import app.storage.FlutterPrefs
import app.subscription.decodeCachedSubscription
import app.subscription.sha256Hex
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A subscription imported through the add menu from its https host, whose answer names its provider
 * (x-dodo-provider-id), is bound to that provider and host (the stored analytics scope), and the
 * provider's layout (served on 127.0.0.1 through dodo.provider_content.url) shows its banner on
 * home; an answer naming two providers binds nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ProviderBindingImportTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    @get:Rule
    val temp = TemporaryFolder()

    private val providerId = "3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f"
    private var https: HttpsServer? = null
    private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun stop() {
        https?.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
    }

    /**
     * Serves the subscription over https for "localhost" (127.0.0.1) with a self-signed certificate
     * made now, which the app's connections trust; each answer carries one x-dodo-provider-id per id.
     */
    private fun subscriptionServer(vararg providerIds: String): String {
        val store = File(temp.root, "localhost.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        server.createContext("/") { exchange ->
            providerIds.forEach { exchange.responseHeaders.add("x-dodo-provider-id", it) }
            exchange.responseHeaders.add("profile-title", "Nimbus")
            val bytes = "vless://u@1.2.3.4:443#Paris\n".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        https = server
        return "https://localhost:${server.address.port}/s"
    }

    /** The add menu's "Enter manually" with url, until the import has finished. */
    private fun import(url: String): Pair<MainActivity, ScreenTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Enter manually")
        screen.type(url)
        screen.click("Save")
        for (i in 0 until 100) { if (!activity.addKeyPending.value) break; Thread.sleep(50); screen.settle() }
        screen.settle()
        return activity to screen
    }

    @Test
    fun anImportedSubscriptionIsBoundToItsProviderWhoseBannerShowsOnHome() {
        val layout = """{"schemaVersion":"dodo-provider-app-layout/v1","providerId":"$providerId","version":1,"layout":{
            "schemaVersion":"dodo-provider-app-layout/v1","theme":{"accent":"#ff5500","secondary":"#00aa88","background":"ocean","shape":"round"},
            "tabs":{"servers":false},"links":{},"home":[{"type":"connect","style":"round","size":"large"},{"type":"servers"},
            {"type":"banner","title":"Summer sale","text":"Two months free","icon":"none","shape":"pill","size":"medium","colorFrom":"#ff0000","colorTo":"#0000ff"}]}}""".toByteArray()
        val paths = ArrayList<String>()
        backend.server.createContext("/api/provider-content/v1/providers/") { exchange ->
            paths.add(exchange.requestURI.path)
            val body = if (exchange.requestURI.path.endsWith("/layout")) layout else ByteArray(0)
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        backend.start()
        val url = subscriptionServer(providerId)

        val (activity, screen) = import(url)
        val stored = FlutterPrefs(activity, 0).getSubscriptions().single()
        val scope = stored.getJSONObject("androidProviderAnalyticsScopeV2")
        assertEquals(providerId, scope.getString("providerId"))
        assertEquals("https://localhost", scope.getString("origin"))
        assertEquals(sha256Hex(url), scope.getString("sourceDigest"))

        for (i in 0 until 50) { if ("Summer sale" in screen.texts()) break; Thread.sleep(200); screen.settle() }
        assertTrue(paths.toString(), "/api/provider-content/v1/providers/$providerId/hosts/localhost/layout" in paths)
        assertTrue(screen.texts().toString(), "Summer sale" in screen.texts() && "Two months free" in screen.texts())
    }

    @Test
    fun anAnswerNamingTwoProvidersIsNotBound() {
        val url = subscriptionServer(providerId, "9a8b7c6d-5e4f-4a3b-9c2d-1e0f9a8b7c6d")
        val (activity, _) = import(url)
        val stored = FlutterPrefs(activity, 0).getSubscriptions().single().toString().decodeCachedSubscription()
        assertEquals(url, stored.subscriptionUrl)
        assertNull(stored.providerLink)
    }
}
