package app.dodo.dalnetro

import app.directory.BackendDirectory
import app.storage.FlutterPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * At start the backend directory is fetched (served on 127.0.0.1 through dodo.provider_content.url):
 * the check time is stored, an envelope the signature check rejects is not, and the origin that
 * answered becomes last-good.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityBackendDirectoryTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")
    private val server = backend.server

    @Test
    fun theDirectoryIsFetchedAtStart() {
        // The app's one directory is made anew over this test's preferences
        BackendDirectory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val paths = ArrayList<String>()
        server.createContext("/") { exchange ->
            paths.add(exchange.requestURI.path)
            val body = """{"version":1}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        backend.start()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ScreenTree(activity).settle()

        assertEquals(true, "/.well-known/dodo/backend-directory.json" in paths)
        val prefs = FlutterPrefs(RuntimeEnvironment.getApplication(), 0)
        assertNotNull(prefs.getLong("dodo.android.backend_directory.checked_at.v1"))
        assertNull(prefs.getString("dodo.android.backend_directory.envelope.v1"))
        assertEquals("https://backend.directory.example", prefs.getString("dodo.android.backend_directory.last_good.v1"))
    }
}
