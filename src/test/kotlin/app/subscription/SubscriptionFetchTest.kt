package app.subscription

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.storage.FlutterPrefs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A subscription served by a local HTTP server on 127.0.0.1 is fetched by SubscriptionFetcher,
 * its body parsed by LinkExtractor, its headers by SubscriptionParser, and the profile stored in
 * the flutter.subscriptionDataList preference. (SubscriptionFetcher3, which joins these in the
 * program, is not in the build; the test joins them as it does.)
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionFetchTest {
    private lateinit var server: HttpServer
    private var body = ""
    private var status = 200
    private val extraHeaders = LinkedHashMap<String, String>()

    private val vless = "vless://11111111-2222-3333-4444-555555555555@a.example:443?security=tls#A"
    private val trojan = "trojan://secret@b.example:443#B"

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/moved") {
                exchange.responseHeaders.add("Location", "http://localhost:${server.address.port}/sub")
                exchange.sendResponseHeaders(302, -1)
                exchange.close()
                return@createContext
            }
            extraHeaders.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun url(path: String = "/sub") = "http://127.0.0.1:${server.address.port}$path"

    private val parser = ContentParser { text, _, _ ->
        LinkExtractor.parseBody(text).takeIf { it.directLinks.isNotEmpty() }?.let { ResponseData(it, true, false, emptyMap()) }
    }

    private fun fetcher(link: String) = SubscriptionFetcher(
        SubscriptionFetcher2(HttpFetcher()), link, linkedMapOf("user-agent" to "DoDoApp"), parser, { true }, false,
        { throw IllegalStateException("no age key") }, emptyList(), emptyList(), emptyList(), false, null, false, null,
    )

    private fun failureOf(link: String): SubscriptionLoadException {
        try {
            fetcher(link).fetch()
        } catch (e: SubscriptionLoadException) {
            return e
        }
        fail("fetch did not fail")
        throw AssertionError()
    }

    @Test
    fun subscriptionIsFetchedParsedAndStored() {
        body = Base64.getEncoder().encodeToString("$vless\n$trojan\n".toByteArray())
        extraHeaders["profile-title"] = "Local"
        extraHeaders["subscription-userinfo"] = "upload=10; download=20; total=1000; expire=1893456000"
        val result = fetcher(url()).fetch()
        val links = (result.body as app.model.ParsedSubscription).directLinks
        assertEquals(listOf(vless, trojan), links)
        val info = SubscriptionParser.mergeResults(body, result.headers)
        val profile = SubscriptionProfile(
            id = "sub-1",
            user = subscription.SubscriptionInfo(
                username = info.title!!,
                expiresAt = info.userInfo["expiresAt"],
                trafficUsed = info.userInfo["traffic_used"]!!,
                trafficLimit = info.userInfo["traffic_limit"]!!,
            ),
            links = links,
            subscriptionUrl = url(),
        )
        val prefs = FlutterPrefs(ApplicationProvider.getApplicationContext<Context>(), 0)
        prefs.applyConfig { putStringList("subscriptionDataList", listOf(profile.toJson())) }
        val stored = prefs.getSubscriptions().single()
        assertEquals(url(), stored.getString("subscriptionUrl"))
        assertEquals(2, stored.getJSONArray("links").length())
        assertEquals("Local", stored.getJSONObject("user").getString("username"))
        assertEquals("1893456000", stored.getJSONObject("user").getString("expiresAt"))
        assertEquals("30", stored.getJSONObject("user").getString("trafficUsed"))
    }

    @Test
    fun refreshPicksUpAChangedBody() {
        body = "$vless\n"
        assertEquals(listOf(vless), (fetcher(url()).fetch().body as app.model.ParsedSubscription).directLinks)
        body = "$vless\n$trojan\n"
        assertEquals(listOf(vless, trojan), (fetcher(url()).fetch().body as app.model.ParsedSubscription).directLinks)
    }

    @Test
    fun errorsComeBackAsTheirCodes() {
        assertEquals(ErrorCode.INVALID_URL, failureOf("ftp://127.0.0.1/sub").failure)
        status = 404
        body = "not found"
        failureOf(url()).let { assertEquals(ErrorCode.HTTP, it.failure); assertEquals(404, it.statusCode) }
        status = 403
        body = "HWID_LIMIT_REACHED"
        assertEquals(ErrorCode.HWID_LIMIT, failureOf(url()).failure)
        body = "USER_EXPIRED"
        assertEquals(ErrorCode.EXPIRED, failureOf(url()).failure)
        // A redirect to another origin (localhost instead of 127.0.0.1) is refused.
        assertEquals(ErrorCode.REDIRECT_REJECTED, failureOf(url("/moved")).failure)
        status = 200
        body = "no links in here"
        assertTrue(failureOf(url()).failure == ErrorCode.UNSUPPORTED)
    }
}
