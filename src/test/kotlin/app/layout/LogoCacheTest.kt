package app.layout

import android.graphics.Bitmap
import app.dodo.dalnetro.MainActivity
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

// Real PNG decoding and encoding
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LogoCacheTest {
    private lateinit var server: HttpServer
    private val hits = AtomicInteger()
    private var png = ByteArray(0)

    @Before
    fun serve() {
        val image = BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB)
        png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logo.png") { ex ->
            hits.incrementAndGet()
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.responseHeaders.add("ETag", "\"v1\"")
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.createContext("/missing.png") { ex ->
            hits.incrementAndGet()
            ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.createContext("/moved") { ex ->
            hits.incrementAndGet()
            ex.responseHeaders.add("Location", "/logo.png")
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun activityLogoCacheDownloadsStoresAndServesFromDisk() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val results = mutableListOf<Any?>()
        activity.logoCache().loadLogo(url("/moved"), "provider_1", 64) { results += it; null }
        ShadowLooper.idleMainLooper()
        assertEquals(LogoResult.Loading, results.first())
        assertTrue(results.toString(), results.last() is LogoResult.Ready)
        assertEquals(2, hits.get())
        val dir = File(activity.cacheDir, "dodo-logos")
        assertTrue(File(dir, "provider_1.png").isFile)
        val index = File(dir, "index.json").readText()
        assertTrue(index, index.contains("\"provider_1\"") && index.contains("\"etag\":\"\\\"v1\\\"\""))

        // A new cache over the same directory (the next start) shows the stored copy without asking again
        val again = mutableListOf<Any?>()
        LogoCache(activity.cacheDir).loadLogo(url("/logo.png"), "provider_1", 64) { again += it; null }
        ShadowLooper.idleMainLooper()
        assertTrue(again.toString(), again.single() is LogoResult.Ready)
        assertEquals(2, hits.get())
    }

    @Test
    fun failedFetchIsDisabledAndNotRetriedAtOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cache = LogoCache(activity.cacheDir)
        val results = mutableListOf<Any?>()
        cache.loadLogo(url("/missing.png"), "nothing", 64) { results += it; null }
        cache.loadLogo(url("/missing.png"), "nothing", 64) { results += it; null }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(LogoResult.Loading, LogoResult.Disabled, LogoResult.Disabled), results)
        assertEquals(1, hits.get())
        // Keys that could leave the directory never reach the disk
        assertFalse(LogoRules.isSafeKey("../x"))
        assertFalse(LogoRules.isHttpUrl("file:///etc/passwd"))
    }

    @Test
    fun indexKeepsThirtyTwoNewestApartFromTheKeptKey() {
        val entries = (1..34).associate { "k$it" to CacheEntry3(it.toLong(), 0, 0, 10, 64, null, null) }
        val index = CacheIndex(entries)
        // Oldest first: k34 is kept, k1 and k2 go
        assertEquals(listOf("k1", "k2"), index.trimExcept("k34"))
        assertEquals(32, index.entries.size)
        assertTrue(index.toJson(), index.toJson().contains("\"k3\":{\"storedAt\":3,"))
    }
}
