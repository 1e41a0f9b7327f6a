package app.json

import app.dodo.dalnetro.core.RustXrayCoreException
import app.dodo.dalnetro.core.RustXrayNative
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.net.ServerSocket

/** XrayCore over the native core (the stand-in library the build makes, loaded by dodo.xray.jni.path). */
class XrayCoreTest {
    private fun config(port: Int) =
        """{"outbounds":[{"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port}]}}]}"""

    @Test
    fun loadStartProbeStopClose() {
        assertNull(RustXrayNative.loadError)
        ServerSocket(0).use { server ->
            val core = XrayCore(RustXrayNative.nativeCreate())
            core.loadConfig(config(server.localPort))
            // Not running: no stats.
            assertNull(core.tunStats())
            core.start()
            assertTrue(core.running)
            val ok = core.probe(2_000, "https://probe.test/generate_204", "proxy")
            assertEquals(0, ok.failureKind)
            assertNotNull(ok.delayMs)
            assertNotNull(core.tunStats())
            core.stop()
            core.stop()
            assertFalse(core.isRunning)
            core.close()
            // A closed handle is refused with status 1 instead of reaching native code.
            try {
                core.loadConfig(config(1))
                fail()
            } catch (e: RustXrayCoreException) {
                assertEquals(1, e.status)
            }
            core.close()
        }
    }

    @Test
    fun aConfigTheCoreCannotReadIsRefused() {
        val core = XrayCore(RustXrayNative.nativeCreate())
        try {
            core.loadConfig("not json")
            fail()
        } catch (e: RustXrayCoreException) {
            assertTrue(e.message!!.isNotEmpty())
        } finally {
            core.close()
        }
    }
}
