package app.dodo.dalnetro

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
import android.os.Looper
import java.net.Socket

/** TV pairing: the pairing server on 127.0.0.1 takes a posted key with its token and the app imports it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTvPairingTest {
    @After
    fun tearDown() { System.clearProperty("dodo.pairing.address") }

    private fun post(port: Int, target: String, token: String?, body: String): Pair<Int, JSONObject> =
        Socket("127.0.0.1", port).use { socket ->
            val bytes = body.toByteArray()
            val head = "POST $target HTTP/1.1\r\nHost: 127.0.0.1\r\n" + (token?.let { "X-Dodo-Token: $it\r\n" } ?: "") +
                "Content-Length: ${bytes.size}\r\n\r\n"
            socket.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
            val reply = socket.getInputStream().readBytes().decodeToString()
            reply.substringAfter(' ').substringBefore(' ').toInt() to JSONObject(reply.substringAfter("\r\n\r\n"))
        }

    private fun settle(activity: MainActivity) {
        activity.ioExecutor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun postedKeyIsImported() {
        System.setProperty("dodo.pairing.address", "127.0.0.1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.setTvPairing(true)
        settle(activity)
        val pairing = activity.pairingState.value
        assertNotNull(pairing)
        assertEquals("127.0.0.1", pairing.ip)
        assertEquals(20, pairing.token.length)
        val key = "vless://0f0e0d0c-0b0a-0908-0706-050403020100@127.0.0.1:443?type=tcp&security=none#Paris"
        // a wrong token and a wrong path are refused before anything is imported
        assertEquals(401, post(pairing.port, "/import?token=wrong", null, JSONObject().put("payload", key).toString()).first)
        assertEquals(404, post(pairing.port, "/other", pairing.token, "{}").first)
        assertEquals(400, post(pairing.port, "/import", pairing.token, "{}").first)
        assertTrue(app.storage.FlutterPrefs(activity, 0).getSubscriptions().isEmpty())
        // the token as query parameter, the key as payload
        val (code, reply) = post(pairing.port, "/import?token=${pairing.token}", null, JSONObject().put("payload", key).toString())
        assertEquals(reply.toString(), 200, code)
        assertTrue(reply.getBoolean("ok"))
        val stored = app.storage.FlutterPrefs(activity, 0).getSubscriptions()
        assertEquals(stored.toString(), 1, stored.size)
        assertTrue(stored.toString(), stored[0].toString().contains("127.0.0.1"))
        activity.setTvPairing(false)
        settle(activity)
        assertNull(activity.pairingState.value)
    }
}
