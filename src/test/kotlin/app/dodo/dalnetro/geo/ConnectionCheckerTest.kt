package app.dodo.dalnetro.geo

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The connection check's rules: probe order, failures, speed bands, recommendations. */
@RunWith(RobolectricTestRunner::class)
class ConnectionCheckerTest {
    private val server = LocalServer()

    @After
    fun stop() {
        server.close()
        System.clearProperty("dodo.connection_check.url")
    }

    @Test
    fun probesReportInOrderAndHealthyGivesTheOkAdvice() {
        server.serveProbes()
        System.setProperty("dodo.connection_check.url", server.base)
        val seen = mutableListOf<String>()
        val report = ConnectionChecker.runConnectionChecks(false) { seen += it.titleKey }
        assertEquals(listOf("connection_check_dns", "connection_check_https", "connection_check_speed"), seen)
        assertEquals(mapOf("host" to "127.0.0.1", "code" to "204"), report.https.params - "ms")
        assertEquals(listOf("connection_check_reco_ok"), report.recommendationKeys)
    }

    @Test
    fun httpsFailuresMoveToTheNextUrlAndGiveTheHttpsAdvice() {
        // Every probe URL answers 404: a reply outside 200..399 moves to the next URL.
        server.routes["/__down"] = 200 to ByteArray(1000)
        System.setProperty("dodo.connection_check.url", server.base)
        val report = ConnectionChecker.runConnectionChecks(true) { }
        assertEquals(ConnectionCheckState.SUCCESS, report.dns.state)
        assertEquals(ConnectionCheckState.FAILED, report.https.state)
        // No exception was captured (only out-of-range codes), so the reason is the unknown text.
        assertEquals(mapOf("reason" to "Неизвестно"), report.https.params)
        assertTrue(report.recommendationKeys.contains("connection_check_reco_https"))
        // A 5xx reply throws in the probe, and the last error becomes the reason.
        server.routes["/library/test/success.html"] = 503 to "busy".toByteArray()
        assertEquals(mapOf("reason" to "java.io.IOException: HTTP 503"), ConnectionChecker.runConnectionChecks(false) { }.https.params)
    }

    @Test
    fun dnsFailureGivesOnlyTheDnsAdviceForReachability() {
        System.setProperty("dodo.connection_check.url", "http://no-such-host.invalid:1")
        val report = ConnectionChecker.runConnectionChecks(false) { }
        assertEquals(ConnectionCheckState.FAILED, report.dns.state)
        assertEquals(ConnectionCheckState.FAILED, report.https.state)
        assertEquals(listOf("connection_check_reco_dns", "connection_check_reco_speed"), report.recommendationKeys)
    }

    @Test
    fun speedBands() {
        val fast = ConnectionChecker.speedProbeResult(4_000, 2_500_000)
        assertEquals(ConnectionCheckState.SUCCESS, fast.state)
        assertEquals(mapOf("mbps" to "5.00"), fast.params)
        val slow = ConnectionChecker.speedProbeResult(1_000, 100_000)
        assertEquals(ConnectionCheckState.WARNING, slow.state)
        assertEquals("0.80", slow.params["mbps"])
        assertEquals(ConnectionCheckState.FAILED, ConnectionChecker.speedProbeResult(1_000, 0).state)
        // A zero reading counts as 1 ms.
        assertEquals("8.00", ConnectionChecker.speedProbeResult(0, 1_000).params["mbps"])
    }

    @Test
    fun errorTextsAreCut() {
        assertEquals("Unknown", ConnectionChecker.describeError(null, "Unknown"))
        val long = ConnectionChecker.describeError(Exception("x".repeat(100)), "Unknown")
        assertEquals(73, long.length)
        assertTrue(long.endsWith("…"))
    }

    @Test
    fun probeAddressesFollowTheSetting() {
        assertEquals("https://cp.cloudflare.com/generate_204", ConnectionChecker.probeUrl("https://cp.cloudflare.com/generate_204"))
        System.setProperty("dodo.connection_check.url", "http://127.0.0.1:9/")
        assertEquals("http://127.0.0.1:9/__down?bytes=262144", ConnectionChecker.probeUrl("https://speed.cloudflare.com/__down?bytes=262144"))
        assertEquals("127.0.0.1", ConnectionChecker.probeHost("cloudflare.com"))
    }
}
