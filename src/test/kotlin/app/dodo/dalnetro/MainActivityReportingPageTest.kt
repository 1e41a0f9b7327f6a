package app.dodo.dalnetro

import app.diagnostics.DiagnosticsManager
import app.diagnostics.EnrollmentStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** The reporting section of the diagnostics page: its switch enrolls at the local endpoint, its delete item ends reporting there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityReportingPageTest {
    @get:Rule
    val backend = LocalBackend("dodo.diagnostics.url")
    private val server = backend.server
    private val requests = CopyOnWriteArrayList<String>()

    @Before
    fun start() {
        DiagnosticsManager.instance = null
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
            val reply = (if (exchange.requestURI.path.endsWith("/installations")) JSONObject().put("schemaVersion", 3)
                .put("installationId", JSONObject(body).getString("installationId")).put("supportCode", "DODO-ABCDEFGHJKLM")
                .put("registered", true).put("consentRecordedAt", 1_700_000_000_000L).put("eventRetentionDays", 7)
            else JSONObject().put("schemaVersion", 3).put("ok", true)).toString().toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        backend.start()
    }

    private fun waitFor(screen: ScreenTree, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(requests.toString(), System.currentTimeMillis() < end)
            Thread.sleep(50)
            screen.settle()
        }
    }

    @Test
    fun reportingSwitchEnrollsAndDeleteEndsReporting() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Settings")
        screen.click("Diagnostic logs")
        assertTrue(screen.texts().toString(), screen.texts().any { it.startsWith("With your permission, DoDo") })
        assertFalse(screen.texts().contains("Stop and delete data"))
        // the consent switch is the page's last
        screen.toggle(1)
        val manager = activity.diagnosticsManager()
        waitFor(screen) { manager.snapshot().status == EnrollmentStatus.READY }
        assertEquals("POST /api/v3/diagnostics/installations", requests[0])
        waitFor(screen) { screen.texts().contains("DODO-ABCDEFGHJKLM") }
        assertTrue(screen.texts().contains("Retry delivery"))
        screen.click("Stop and delete data")
        screen.click("Stop and delete data")
        waitFor(screen) { requests.contains("DELETE /api/v3/diagnostics/installation") && !manager.snapshot().enabled }
        waitFor(screen) { !screen.texts().contains("Stop and delete data") }
        assertEquals(EnrollmentStatus.DISABLED, manager.snapshot().status)
    }
}
