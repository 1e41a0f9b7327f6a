package app.diagnostics

import android.os.Looper
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Flutter host's part, done by hand: the diagnostics method-channel handler is built with the
 * application context and called the way the host calls it (method name + arguments); its reply
 * is checked.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = errorCode }
        override fun notImplemented() { done = true; error = "notImplemented" }
    }

    private val service = DiagnosticsService(ApplicationProvider.getApplicationContext())

    @After
    fun tearDown() {
        service.release()
        System.clearProperty("dodo.logcat.path")
    }

    private fun call(method: String, args: Any?): Reply {
        val reply = Reply()
        service.onMethodCall(MethodCall(method, args), reply)
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply
    }

    @Test
    fun readReturnsTheAppLogRedacted() {
        assertEquals(null, call("setEnabled", true).error)
        Log.i("DodoTest", "connecting with vless://0b6f7a36-1111-2222-3333-444455556666@example.org:443?security=tls#srv")
        Log.i("DodoTest", "Authorization: Bearer abc.def.ghi")
        TestLogcat.install(tmp.root)

        val text = call("read", mapOf("maxLines" to 50)).value as String
        assertTrue(text, text.contains("DodoTest: connecting with <redacted-proxy-link>"))
        assertTrue(text, text.contains("DodoTest: Authorization: <redacted>"))
        assertFalse(text, text.contains("0b6f7a36"))
    }

    @Test
    fun readIsEmptyWhenDisabledAndSkipsLinesBeforeTheCutoff() {
        TestLogcat.install(tmp.root, listOf("Early: line"), offsetSeconds = -60.0)
        assertEquals("", call("read", null).value)
        call("setEnabled", true)
        // enabling moved the cutoff to now: the line from a minute ago is left out
        assertEquals("", call("read", null).value)
        TestLogcat.install(tmp.root, listOf("Late: line"))
        assertTrue(call("read", null).value.toString().endsWith("Late: line"))
    }

    @Test
    fun badArgumentsUnknownMethodsAndReleasedService() {
        assertEquals("bad_args", call("setEnabled", mapOf("on" to true)).error)
        assertEquals("notImplemented", call("write", null).error)
        service.release()
        assertEquals("diagnostics_unavailable", call("read", null).error)
    }
}
