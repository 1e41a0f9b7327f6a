package app.dodo.dalnetro

import app.diagnostics.DiagnosticsManager
import app.diagnostics.EnrollmentStatus
import app.diagnostics.ImportDiagnostics
import app.subscription.ErrorCode
import app.subscription.SubscriptionLoadException
import control.ImportSource
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** Import diagnostics: with reporting on, a failed subscription import reaches the local endpoint as an import report. */
@RunWith(RobolectricTestRunner::class)
class MainActivityImportDiagnosticsTest {
    @get:Rule
    val backend = LocalBackend("dodo.diagnostics.url")
    private val server = backend.server
    private val requests = CopyOnWriteArrayList<Pair<String, String>>()

    @Before
    fun start() {
        DiagnosticsManager.instance = null
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val path = exchange.requestURI.path
            requests.add("${exchange.requestMethod} $path" to body)
            val reply = when (path) {
                "/api/v3/diagnostics/installations" -> JSONObject().put("schemaVersion", 3).put("installationId", JSONObject(body).getString("installationId"))
                    .put("supportCode", "DODO-ABCDEFGHJKLM").put("registered", true).put("consentRecordedAt", 1_700_000_000_000L).put("eventRetentionDays", 7)
                "/api/v3/diagnostics/events" -> {
                    val ids = JSONArray()
                    val events = JSONObject(body).getJSONArray("events")
                    for (i in 0 until events.length()) ids.put(events.getJSONObject(i).getString("eventId"))
                    JSONObject().put("schemaVersion", 3).put("acceptedEventIds", ids).put("duplicateEventIds", JSONArray())
                }
                // the subscription itself fails with a server error
                else -> { exchange.sendResponseHeaders(503, -1); exchange.close(); return@createContext }
            }.toString().toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        backend.start()
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue("$what: $requests", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun failedImportIsReportedWithItsReason() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = activity.diagnosticsManager()
        activity.setDiagnosticReporting(true)
        waitFor("enrollment") { manager.snapshot().status == EnrollmentStatus.READY }
        val result = activity.importNow("https://127.0.0.1:${server.address.port}/sub/abc", ImportSource.FILE)
        assertTrue(result.toString(), result is app.subscription.SubscriptionError)
        waitFor("import report") { requests.any { it.first.endsWith("/events") } }
        val event = JSONObject(requests.first { it.first.endsWith("/events") }.second).getJSONArray("events").getJSONObject(0)
        assertEquals(event.toString(), "add", event.getJSONObject("importDiagnostics").getString("operation"))
        assertTrue(event.toString(), event.getJSONObject("details").getInt("code") in 1..15)
        // the subscription's address (its secret path) is not in the report
        assertFalse(requests.first { it.first.endsWith("/events") }.second.contains("/sub/abc"))
    }

    @Test
    fun failedImportWithoutConsentAsksAndYesEnrolls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = activity.diagnosticsManager()
        activity.importNow("https://127.0.0.1:${server.address.port}/sub/abc", ImportSource.FILE)
        waitFor("prompt") { manager.pendingCredential != null }
        assertTrue(requests.none { it.first.startsWith("POST /api") })
        activity.answerDiagnosticsPrompt(manager.pendingCredential!!.id, true)
        waitFor("enrollment") { manager.snapshot().status == EnrollmentStatus.READY }
        assertNull(manager.pendingCredential)
    }

    @Test
    fun reasonsFollowTheLoadFailure() {
        // transport failures are reported as network timeouts with code 2, cancelled imports not at all
        val transport = ImportDiagnostics.fromImportFailure(SubscriptionLoadException(ErrorCode.TRANSPORT), "refresh")!!
        assertEquals(app.diagnostics.ScanFrame.NETWORK_TIMEOUT, transport.sink)
        assertEquals(2, transport.clock.code)
        assertEquals("transport", transport.report.fields["reason"])
        assertEquals("hwidLimitReached", ImportDiagnostics.fromImportFailure(SubscriptionLoadException(ErrorCode.HWID_LIMIT), "add")!!.report.fields["reason"])
        assertEquals(15, ImportDiagnostics.fromImportFailure(IllegalStateException(), "add")!!.clock.code)
        assertNull(ImportDiagnostics.fromImportFailure(SubscriptionLoadException(ErrorCode.CANCELLED), "add"))
    }
}
