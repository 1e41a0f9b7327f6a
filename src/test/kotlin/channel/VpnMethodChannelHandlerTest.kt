package channel

import android.os.Looper
import app.dodo.dalnetro.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Flutter host's part, done by hand: the VPN method-channel handler is built with the real
 * MainActivity and called the way the host calls it (method name + arguments); the replies come
 * from NorroFenStore and VpnStateController.
 */
@RunWith(RobolectricTestRunner::class)
class VpnMethodChannelHandlerTest {
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = errorCode }
        override fun notImplemented() { done = true; error = "notImplemented" }
    }

    private fun VpnMethodChannelHandler.call(method: String, args: Any?): Reply {
        val reply = Reply()
        onMethodCall(MethodCall(method, args), reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    @Test
    fun vpnIntentIsReservedCheckedAndCancelledThroughTheStore() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val android = VpnMethodChannelHandler(activity, 0)

        val generation = android.call("reserveAndroidVpnIntent", mapOf("desiredRunning" to true, "backend" to "v2ray")).value as Long
        assertTrue(generation > 0L)
        assertEquals(true, android.call("isAndroidVpnIntentCurrent", mapOf("generation" to generation)).value)
        assertEquals(false, android.call("isAndroidVpnIntentCurrent", mapOf("generation" to generation - 1)).value)
        assertEquals("bad_args", android.call("reserveAndroidVpnIntent", mapOf("backend" to "v2ray")).error)
        assertEquals("notImplemented", android.call("noSuchMethod", null).error)

        // The sing-box channel: nothing runs, so the status is false and no connection time is known.
        val singBox = VpnMethodChannelHandler(activity, 2)
        assertEquals(false, singBox.call("status", null).value)
        assertEquals(0L, singBox.call("connected_at", null).value)
        assertEquals(true, singBox.call("stop", null).value)
        assertEquals("bad_args", singBox.call("start", mapOf("serverName" to "x")).error)
    }
}
