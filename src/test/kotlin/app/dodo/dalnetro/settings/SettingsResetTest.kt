package app.dodo.dalnetro.settings

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The reset's sweep: listed names and prefixes go (case-sensitively), VPN surface, notification and privacy markers stay; the device store loses the theme and language; cached provider logos are deleted. */
@RunWith(RobolectricTestRunner::class)
class SettingsResetTest {
    @Test
    fun sweepFollowsTheListsAndMarkers() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val keys = listOf("themeMode", "subscriptionDataList", "failover_x", "Failover_x", "vpn_surface_state", "fcm_token", "installation_id_seen", "other")
        val editor = prefs.edit()
        keys.forEach { editor.putString("flutter.$it", "v") }
        editor.commit()
        val store = app.profile.ProfileMigrator(context, 14)
        store.putString("themeMode", "dark")
        assertTrue(SettingsReset.resetAppData(context))
        // the kind 14 store drops the four exact keys too
        assertEquals(null, store.getString("themeMode"))
        // (what the reset writes itself, the provider content's viewed marks saved empty (the next
        // test's) and the VPN stop's surface transition, is not the sweep's)
        val left = prefs.all.keys.map { it.removePrefix("flutter.") }.filter { it in keys }.sorted()
        assertEquals(listOf("Failover_x", "fcm_token", "installation_id_seen", "other", "vpn_surface_state"), left)
    }

    @Test
    fun viewedStoryMarksAreCleared() {
        val context = RuntimeEnvironment.getApplication()
        val store = app.layout.BlockManager.getInstance(context).cacheStore
        synchronized(store.viewedLock) { store.viewedKeys.add("s1\nn1:2") }
        store.saveViewed()
        assertTrue(app.storage.FlutterPrefs(context, 0).getString(app.layout.CacheStore.VIEWED_KEY).orEmpty().contains("n1:2"))
        assertTrue(SettingsReset.resetAppData(context))
        assertTrue(store.viewedKeys.isEmpty())
        assertEquals("[]", app.storage.FlutterPrefs(context, 0).getString(app.layout.CacheStore.VIEWED_KEY))
    }

    // Real PNG encoding for the downloaded logo
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun cachedLogoFilesAreDeleted() {
        val context = RuntimeEnvironment.getApplication()
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logo.png") { ex ->
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        val cache = app.layout.PublicContentClient.getCache(context)
        cache.loadLogo("http://127.0.0.1:${server.address.port}/logo.png", "provider_1", 64) { null }
        server.stop(0)
        val logo = File(cache.cacheDir(), "provider_1.png")
        assertTrue(logo.isFile)
        assertTrue(SettingsReset.resetAppData(context))
        cache.scheduler.submit {}.get()
        assertFalse(logo.exists())
    }
}
