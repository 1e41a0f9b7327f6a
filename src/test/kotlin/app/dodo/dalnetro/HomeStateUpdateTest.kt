package app.dodo.dalnetro

import android.net.Uri
import app.storage.FlutterPrefs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * MainActivity.updateHomeState: an imported subscription (served on 127.0.0.1) reaches the home
 * list, and the stored subscriptions are there again on the next start with the stored selection.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeStateUpdateTest {
    private lateinit var server: HttpServer

    private val vless = "vless://11111111-2222-3333-4444-555555555555@a.example:443?security=tls#Amsterdam"
    private val trojan = "trojan://secret@b.example:443#Berlin"

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("profile-title", "Local")
            val bytes = "$vless\n$trojan\n".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun url() = "http://127.0.0.1:${server.address.port}/sub"

    @Test
    fun anImportedSubscriptionShowsOnTheHomeAndAgainOnTheNextStart() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.profile.value.subscriptions.isEmpty())
        activity.openAppLink("dodoapp://import-sub?url=" + Uri.encode(url()))
        activity.ioExecutor.submit {}.get(20, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()

        val sub = activity.profile.value.subscriptions.single()
        assertEquals(FlutterPrefs(activity, 0).getSubscriptions().single().getString("id"), sub.id)
        assertEquals(listOf(vless, trojan), sub.servers.map { it.link })
        assertEquals(listOf("Amsterdam", "Berlin"), sub.servers.map { it.name })
        val screen = ScreenTree(activity)
        screen.settle()
        val texts = screen.texts()
        assertTrue(texts.toString(), "Amsterdam" in texts && "Berlin" in texts)

        // the next start loads the stored list with the stored selection
        FlutterPrefs(activity, 0).applyConfig { putString("last_server_link", trojan) }
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(sub.id, next.profile.value.subscriptions.single().id)
        assertEquals(trojan, next.profile.value.selectedLink)
    }
}
