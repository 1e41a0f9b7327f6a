package app.diagnostics

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.profile.ProfileMigrator
import store.DiagnosticsStore
import java.util.concurrent.Executors

/** The rules reports rest on: batch and acknowledgement checks, backoff, authorization failures, corrupt state. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsRulesTest {
    private val meta = DiagnosticMetadata("1.0", 1, "Android 15 (API 35)", "Pixel 7")

    private fun event(id: String = DiagnosticsCodec.randomUuid()) =
        DiagnosticEvent(id, DiagnosticsCodec.randomUuid(), 1000L, ScanFrame.TLS_FAILED, Protocol.IMPORT, CaptureState.UNKNOWN, meta, null, null, null)

    private fun reason(expected: String, block: () -> Unit) {
        try {
            block(); fail("no $expected")
        } catch (e: InvalidInputException) {
            assertEquals(expected, e.message)
        }
    }

    private fun ack(accepted: List<String>, duplicate: List<String>) =
        """{"schemaVersion":3,"acceptedEventIds":${accepted.map { "\"$it\"" }},"duplicateEventIds":${duplicate.map { "\"$it\"" }}}""".toByteArray()

    @Test
    fun batchesAndAcknowledgementsAreChecked() {
        reason("diagnostics_batch") { DiagnosticsCodec.buildEventBatch(List(21) { event() }) }
        val e = event()
        reason("diagnostics_batch") { DiagnosticsCodec.buildEventBatch(listOf(e, e)) }
        val a = event()
        // every sent id must come back once, as accepted or duplicate
        assertEquals(setOf(a.eventId, e.eventId), DiagnosticsCodec.parseAckEvents(listOf(a, e), ack(listOf(a.eventId), listOf(e.eventId))))
        reason("diagnostics_ack") { DiagnosticsCodec.parseAckEvents(listOf(a, e), ack(listOf(a.eventId), emptyList())) }
        reason("diagnostics_fields") { DiagnosticsCodec.verifyOk("""{"schemaVersion":3,"ok":true,"x":1}""".toByteArray()) }
        reason("diagnostics_event") { DiagnosticEvent("x", DiagnosticsCodec.randomUuid(), 1L, ScanFrame.TLS_FAILED, Protocol.IMPORT, CaptureState.UNKNOWN, meta, null, null, null) }
        reason("diagnostics_event") { DiagnosticEvent(DiagnosticsCodec.randomUuid(), DiagnosticsCodec.randomUuid(), 1L, ScanFrame.TLS_FAILED, Protocol.IMPORT, CaptureState.UNKNOWN, meta, 300_001L, null, null) }
        // a stored event is read back as it was written
        val back = DiagnosticEvent.fromMap(a.toMap())
        assertEquals(a.toMap().toString(), back.toMap().toString())
    }

    @Test
    fun failuresBackOffAndAuthorizationErrorsDropTheQueue() {
        val app = RuntimeEnvironment.getApplication()
        val scheduler = TaskHolder(Executors.newSingleThreadScheduledExecutor(), Handler(Looper.getMainLooper()))
        val manager = DiagnosticsManager(ProfileMigrator(app, 0), DiagnosticsClient(), { meta }, scheduler)
        synchronized(manager.lock) {
            manager.active = true
            manager.restoreState()
            assertEquals(EnrollmentStatus.DISABLED, manager.status)
            manager.mode = "enabled"
            manager.events.add(event())
            val credential = DiagnosticsCodec.newCredential()
            val sent = manager.events.toList()
            // 503 with Retry-After 30: the wait is at least 30 s, the events stay queued
            val before = System.currentTimeMillis()
            manager.handleResponse(manager.generation, TaskHolder(8), "events", credential, meta, sent, EncodedPayload(503, ByteArray(0), 30L))
            assertEquals(1, manager.failureCount)
            assertTrue(manager.nextAttemptAt!! - before >= 30_000L)
            assertEquals(EnrollmentStatus.WAITING_FOR_NETWORK, manager.status)
            assertEquals(1, manager.events.size)
            // 401: the installation is refused, the queue is dropped and uploads stop
            manager.handleResponse(manager.generation, TaskHolder(8), "events", credential, meta, sent, EncodedPayload(401, ByteArray(0), null))
            assertEquals(EnrollmentStatus.AUTHORIZATION_ERROR, manager.status)
            assertEquals("blocked", manager.mode)
            assertTrue(manager.events.isEmpty())
        }
        // a stored state of another schema is a storage error
        DiagnosticsStore(app, "diagnostics", 163840).writeState("""{"schemaVersion":2,"mode":"enabled"}""")
        val other = DiagnosticsManager(ProfileMigrator(app, 0), DiagnosticsClient(), { meta }, scheduler)
        other.restoreState()
        assertEquals(EnrollmentStatus.STORAGE_ERROR, other.status)
    }
}
