package app.diagnostics

import android.content.Context
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticLoggerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @After
    fun tearDown() { System.clearProperty("dodo.logcat.path") }

    @Test
    fun enablingKeepsTheBufferAndTheLogTextShowsBothLogsRedacted() {
        val logger = DiagnosticLogger(context)
        logger.setEnabled(true)
        val buffer = flutterPrefs.getString("flutter.diagnostic_logs_buffer", null)!!
        assertTrue(buffer, buffer.trim().endsWith("] diagnostics: enabled"))

        Log.i("DodoTest", "import https://sub.example.org/api/v1/client/abcdef?token=s3cret failed")
        Log.i("DodoTest", "user mail someone@example.org uuid 0b6f7a36-1111-2222-3333-444455556666")
        TestLogcat.install(tmp.root)
        val text = logger.getLogText(100)
        assertTrue(text, text.startsWith("APP LOGS\n["))
        assertTrue(text, text.contains("\n\nVPN LOGS\n"))
        assertTrue(text, text.contains("DodoTest: import https://sub.example.org/<redacted> failed"))
        assertTrue(text, text.contains("user mail <redacted-email> uuid <redacted-uuid>"))
        assertFalse(text, text.contains("s3cret"))
    }

    @Test
    fun clearEmptiesTheBufferAndDisablingStopsTheVpnSection() {
        val logger = DiagnosticLogger(context)
        logger.setEnabled(true)
        logger.clear()
        assertEquals(null, flutterPrefs.getString("flutter.diagnostic_logs_buffer", null))
        logger.setEnabled(false)
        TestLogcat.install(tmp.root, listOf("Late: line"))
        // disabled: no entry is appended and no VPN section is read
        assertEquals("", logger.getLogText(10))
    }

    @Test
    fun theSwitchEnablesTheSharedLoggerOnTheDiagnosticsExecutor() {
        diagnostics.Diagnostics.executor.submit { diagnostics.Diagnostics.setEnabled(context, true) }.get()
        assertEquals(true, flutterPrefs.getBoolean("flutter.diagnostic_logs_enabled", false))
        assertTrue(SharedExecutors.logger!!.getLogText(1).startsWith("APP LOGS\n["))
    }
}
