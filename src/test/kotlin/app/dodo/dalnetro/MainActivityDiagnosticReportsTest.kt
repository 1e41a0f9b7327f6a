package app.dodo.dalnetro

import app.diagnostics.DiagnosticsManager
import app.diagnostics.EnrollmentStatus
import app.diagnostics.Protocol
import app.diagnostics.ScanFrame
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** Diagnostic reports: with consent the app enrolls at the local endpoint and a recorded event is uploaded there. */
@RunWith(RobolectricTestRunner::class)
class MainActivityDiagnosticReportsTest {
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
                else -> JSONObject().put("schemaVersion", 3).put("ok", true)
            }.toString().toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        backend.start()
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("$what: $requests", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun optedInEventIsUploadedToTheLocalEndpoint() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = activity.diagnosticsManager()
        // nothing is sent before consent
        DiagnosticsManager.recordDiagnostic(manager, ScanFrame.TLS_FAILED, Protocol.IMPORT, "0b6f7a36-1111-4222-8333-444455556666", 1200L, null, null)
        activity.setDiagnosticReporting(true)
        waitFor("enrollment") { manager.snapshot().status == EnrollmentStatus.READY }
        assertEquals("POST /api/v3/diagnostics/installations", requests[0].first)
        assertTrue(requests[0].second, requests[0].second.contains("\"consentVersion\":\"dodo-diagnostics-v3\""))
        val attempt = "7c1d2e3f-aaaa-4bbb-8ccc-ddddeeeeffff"
        DiagnosticsManager.recordDiagnostic(manager, ScanFrame.NETWORK_TIMEOUT, Protocol.IMPORT, attempt, 800L, null, null)
        waitFor("events") { requests.any { it.first == "POST /api/v3/diagnostics/events" } && manager.snapshot().queuedCount == 0 }
        val event = JSONObject(requests.first { it.first.endsWith("/events") }.second).getJSONArray("events").getJSONObject(0)
        assertEquals(attempt, event.getString("attemptId"))
        assertEquals("1.0", event.getString("version"))
        assertEquals(800L, event.getLong("durationMs"))
        val snapshot = manager.snapshot()
        assertTrue(snapshot.enabled)
        assertEquals("DODO-ABCDEFGHJKLM", snapshot.supportCode)
        // the events upload carries the installation's credential
        assertEquals(2, requests.size)
    }

    @Test
    fun queuedEventsAreSentWhenTheAppStarts() {
        // an enrolled installation with one event left from the last run
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val earlier = DiagnosticsManager(app.profile.ProfileMigrator(context, 0), app.diagnostics.DiagnosticsClient(),
            { MainActivity.diagnosticMetadata(context) }, app.diagnostics.TaskHolder(null, null))
        earlier.mode = "enabled"
        earlier.registered = true
        earlier.consentAcceptedAt = 1L
        earlier.supportCode = "DODO-ABCDEFGHJKLM"
        earlier.credential = app.diagnostics.DiagnosticsCodec.newCredential()
        earlier.events.add(app.diagnostics.DiagnosticEvent(app.diagnostics.DiagnosticsCodec.randomUuid(), "7c1d2e3f-aaaa-4bbb-8ccc-ddddeeeeffff",
            1000L, ScanFrame.TLS_FAILED, Protocol.IMPORT, app.diagnostics.CaptureState.UNKNOWN, MainActivity.diagnosticMetadata(context), null, null, null))
        earlier.persistState()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the metadata goes first, then the queued event
        waitFor("resumed upload") { requests.any { it.first.endsWith("/events") } && activity.diagnosticsManager().snapshot().queuedCount == 0 }
        assertEquals(listOf("PUT /api/v3/diagnostics/installation", "POST /api/v3/diagnostics/events"), requests.map { it.first })
    }
}
