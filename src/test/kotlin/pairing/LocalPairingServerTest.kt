package pairing

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.Socket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** The pairing server's rules: one import at a time (409), a failed import's reason (422), an open pairing kept. */
@RunWith(RobolectricTestRunner::class)
class LocalPairingServerTest {
    @After
    fun tearDown() { System.clearProperty("dodo.pairing.address") }

    private fun post(pairing: Pairing): Pair<Int, String> = Socket("127.0.0.1", pairing.port).use { socket ->
        val body = JSONObject().put("payload", "vless://x@127.0.0.1:1#A").toString().toByteArray()
        socket.getOutputStream().write("POST /import HTTP/1.1\r\nX-Dodo-Token: ${pairing.token}\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)
        val reply = socket.getInputStream().readBytes().decodeToString()
        reply.substringAfter(' ').substringBefore(' ').toInt() to reply.substringAfter("\r\n\r\n")
    }

    @Test
    fun oneImportAtATimeAndTheFailureReason() {
        System.setProperty("dodo.pairing.address", "127.0.0.1")
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        val server = LocalPairingServer(RuntimeEnvironment.getApplication()) {
            entered.countDown(); release.await(); ConnectUiState(false, "expired")
        }
        val pairing = server.start()!!
        assertSame(pairing, server.start())
        var first: Pair<Int, String>? = null
        val running = thread { first = post(pairing) }
        entered.await()
        assertEquals(409, post(pairing).first)
        release.countDown()
        running.join()
        assertEquals(422, first!!.first)
        assertEquals("expired", JSONObject(first!!.second).getString("reason"))
        server.stop()
    }
}
