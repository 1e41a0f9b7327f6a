package app.subscription

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.storage.FlutterPrefs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * SubscriptionClient, the class behind MainActivity.subscriptionClient().addLink / refresh and
 * getConnectRepository().connect, against a local HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionClientTest {
    private lateinit var server: HttpServer
    private var body = ""
    private var status = 200

    private val vless = "vless://11111111-2222-3333-4444-555555555555@a.example:443?security=tls#A"
    private val trojan = "trojan://secret@b.example:443#B"

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val client by lazy { SubscriptionClient(context) }

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("profile-title", "Local")
            exchange.responseHeaders.add("subscription-userinfo", "upload=10; download=20; total=1000; expire=1893456000")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun url() = "http://127.0.0.1:${server.address.port}/sub"

    private fun stored() = FlutterPrefs(context, 0).getSubscriptions()

    @Test
    fun pastedSubscriptionUrlIsFetchedAndStored() {
        body = Base64.getEncoder().encodeToString("$vless\n$trojan\n".toByteArray())
        val result = client.addLink("  ${url()}  ", true, null)
        assertTrue(result is Resolved)
        val id = (result as Resolved).entries.single()
        val profile = stored().single()
        assertEquals(id, profile.getString("id"))
        assertEquals(url(), profile.getString("subscriptionUrl"))
        assertEquals(2, profile.getJSONArray("links").length())
        assertEquals("Local", profile.getJSONObject("user").getString("username"))
        assertEquals("1893456000", profile.getJSONObject("user").getString("expiresAt"))

        // Adding the same URL again replaces the profile under its id.
        assertEquals(listOf(id), (client.addLink(url(), true, null) as Resolved).entries)
        assertEquals(1, stored().size)
    }

    @Test
    fun refreshPicksUpAChangedBody() {
        body = "$vless\n"
        val id = (client.addLink(url(), false, null) as Resolved).entries.single() as String
        body = "$vless\n$trojan\n"
        val result = client.refresh(id, null)
        assertTrue(result is Tagged && result.text == id && result.enabled)
        assertEquals(2, stored().single().getJSONArray("links").length())
        assertSame(Sentinel.TWO, client.refresh("missing", null))

        status = 404
        val failed = client.refresh(id, null) as FailedFetch
        assertEquals(ErrorCode.HTTP, (failed.error as LoadFailedResult).failure)
        assertEquals(2, stored().single().getJSONArray("links").length())
    }

    @Test
    fun pastedShareLinkIsStoredAsAServer() {
        val result = client.connect(vless, true, null)
        assertTrue(result is Resolved)
        val profile = stored().single()
        assertEquals("", profile.getString("subscriptionUrl"))
        assertEquals(vless, profile.getJSONArray("links").getString(0))
        assertSame(Sentinel.ONE, client.refresh(profile.getString("id"), null))
    }

    @Test
    fun invalidLinkReturnsTheInvalidLinkCode() {
        for (text in listOf("just some words", "")) {
            val result = client.addLink(text, true, null) as SubscriptionError
            assertEquals(ErrorCode.INVALID_URL, (result.error as LoadFailedResult).failure)
            assertTrue(result.savedSubscriptionIds.isEmpty())
        }
        assertTrue(stored().isEmpty())
        // The text the UI shows for it.
        assertEquals(
            "The key could not be loaded safely. Check your connection and try again. Previous data was kept.",
            (client.addLink("nothing", true, null) as SubscriptionError).error.localize(false),
        )
    }

    @Test
    fun unreachableServerGivesARetryableLoadFailure() {
        status = 503
        val result = client.addLink(url(), true, null) as SubscriptionError
        val error = result.error as LoadFailedResult
        assertEquals(ErrorCode.HTTP, error.failure)
        assertTrue(error.shouldRetry())
        assertTrue(error.localize(true).isNotEmpty())
    }

    @Test
    fun aPlainHttpAnswerNamingItsProviderIsNotBound() {
        body = "$vless\n"
        server.createContext("/bound") { exchange ->
            exchange.responseHeaders.add("x-dodo-provider-id", "3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        val url = "http://127.0.0.1:${server.address.port}/bound"
        assertTrue(client.addLink(url, true, null) is Resolved)
        assertEquals(url, stored().single().getString("subscriptionUrl"))
        assertTrue(!stored().single().has("androidProviderAnalyticsScopeV2"))
    }
}
