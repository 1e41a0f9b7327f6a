package app.diagnostics

import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.test.core.app.ApplicationProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The Flutter host's part, done by hand: the probe method-channel handler is built with the
 * application context and called as the host calls it. The bound ping service is played by a
 * Messenger that answers "what 1" requests the way the probe service does (what 4, id, rawMs).
 */
@RunWith(RobolectricTestRunner::class)
class ProbeManagerTest {
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; value = errorCode }
        override fun notImplemented() { done = true; value = "notImplemented" }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val received = ArrayList<Bundle>()
    private var answer = true

    private fun bindFakeService() {
        val service = Messenger(Handler(Looper.getMainLooper()) { msg ->
            received.add(Bundle(msg.data).apply { putInt("what", msg.what) })
            if (msg.what == 1 && answer) {
                val reply = Message.obtain(null, 4)
                reply.data = Bundle().apply { putString("id", msg.data.getString("id")); putLong("rawMs", 42L) }
                msg.replyTo.send(reply)
            }
            true
        })
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, "app.dodo.dalnetro.ping.AndroidPingProbeService"), service.binder)
    }

    private fun call(manager: ProbeManager, method: String, args: Any?): Reply {
        val reply = Reply()
        manager.onMethodCall(MethodCall(method, args), reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    @Test
    fun probeIsSentToTheServiceAndItsTimeReturned() {
        bindFakeService()
        val manager = ProbeManager(app)
        val reply = call(manager, "probe", mapOf("id" to "p1", "kind" to "tcp", "timeoutMs" to 3000, "host" to "127.0.0.1", "port" to 443))
        assertEquals(mapOf("rawMs" to 42L, "error" to null), reply.value)
        assertEquals("127.0.0.1", received[0].getString("host"))
        assertEquals(443, received[0].getInt("port"))
        manager.dispose()
    }

    @Test
    fun invalidProbesAreUnsupportedAndUnknownMethodsNotImplemented() {
        val manager = ProbeManager(app)
        assertEquals(mapOf("error" to "unsupported"), call(manager, "probe", mapOf("id" to "bad id!", "kind" to "tcp", "timeoutMs" to 3000)).value)
        assertEquals(mapOf("error" to "unsupported"), call(manager, "probe", mapOf("id" to "a", "kind" to "udp", "timeoutMs" to 3000)).value)
        assertEquals(mapOf("error" to "unsupported"), call(manager, "probe", mapOf("id" to "a", "kind" to "tcp", "timeoutMs" to 10001)).value)
        // http kinds need the config JSON
        assertEquals(mapOf("error" to "unsupported"), call(manager, "probe", mapOf("id" to "a", "kind" to "http_get", "timeoutMs" to 3000)).value)
        assertEquals("notImplemented", call(manager, "ping", null).value)
    }

    @Test
    fun unansweredProbeTimesOutAndDisposedManagerRefuses() {
        answer = false
        bindFakeService()
        val manager = ProbeManager(app)
        val first = call(manager, "probe", mapOf("id" to "t1", "kind" to "icmp", "timeoutMs" to 2000))
        call(manager, "probe", mapOf("id" to "t2", "kind" to "icmp", "timeoutMs" to 2000))
        // at most two in flight
        assertEquals(mapOf("error" to "busy"), call(manager, "probe", mapOf("id" to "t3", "kind" to "icmp", "timeoutMs" to 2000)).value)
        assertEquals(false, first.done)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4300))
        assertEquals(mapOf("error" to "timeout"), first.value)
        // the service was told to cancel the timed-out id (what 2)
        assertTrue(received.any { it.getInt("what") == 2 && it.getString("id") == "t1" })
        manager.dispose()
        assertEquals(mapOf("error" to "unsupported"), call(manager, "probe", mapOf("id" to "t4", "kind" to "tcp", "timeoutMs" to 3000)).value)
    }
}
