package app.dodo.dalnetro

import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.Socket

/** The TV home: on a TV the root draws tvHome, which opens the pairing and shows its address; a key posted to it is imported. */
@RunWith(RobolectricTestRunner::class)
class TvHomeTest {
    @After
    fun tearDown() { System.clearProperty("dodo.pairing.address") }

    private fun post(port: Int, target: String, body: String): Pair<Int, JSONObject> =
        Socket("127.0.0.1", port).use { socket ->
            val bytes = body.toByteArray()
            val head = "POST $target HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: ${bytes.size}\r\n\r\n"
            socket.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
            val reply = socket.getInputStream().readBytes().decodeToString()
            reply.substringAfter(' ').substringBefore(' ').toInt() to JSONObject(reply.substringAfter("\r\n\r\n"))
        }

    @Test
    fun tvHomeShowsPairingAndImportsPostedKey() {
        System.setProperty("dodo.pairing.address", "127.0.0.1")
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.isTv())
        val screen = ScreenTree(activity)
        screen.settle()
        screen.settle()
        val pairing = activity.pairingState.value
        assertNotNull("the TV home opens the pairing", pairing)
        assertTrue(screen.texts().toString(), "127.0.0.1:${pairing.port}" in screen.texts())
        assertTrue(screen.texts().toString(), context.getString(R.string.tv_pairing_title) in screen.texts())
        // no phone tab bar on the TV
        assertTrue(screen.texts().toString(), "Settings" !in screen.texts())
        val key = "vless://0f0e0d0c-0b0a-0908-0706-050403020100@127.0.0.1:443?type=tcp&security=none#Paris"
        val (code, reply) = post(pairing.port, "/import?token=${pairing.token}", JSONObject().put("payload", key).toString())
        assertEquals(reply.toString(), 200, code)
        val stored = app.storage.FlutterPrefs(activity, 0).getSubscriptions()
        assertEquals(stored.toString(), 1, stored.size)
        // the settings tab takes the body's place beside the card
        activity.navigateTo(HomeRoute.SETTINGS)
        screen.settle()
        assertTrue(screen.texts().toString(), "Advanced" in screen.texts())
        assertTrue(screen.texts().toString(), "127.0.0.1:${pairing.port}" in screen.texts())
        // leaving the TV home closes the pairing
        activity.navigateTo(HomeRoute.LANGUAGE)
        screen.settle()
        screen.settle()
        assertNull(activity.pairingState.value)
    }

    @Test
    fun phoneHomeKeepsTabBarAndOpensNoPairing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertTrue(!activity.isTv())
        assertTrue(screen.texts().toString(), "Settings" in screen.texts())
        assertNull(activity.pairingState.value)
    }
}
