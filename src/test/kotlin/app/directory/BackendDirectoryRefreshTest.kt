package app.directory

import app.storage.FlutterPrefs
import dns.DnsNameReader
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules refresh rests on: retryable statuses fall back and move on, and a check runs once a day. */
@RunWith(RobolectricTestRunner::class)
class BackendDirectoryRefreshTest {
    private class Answer(val status: Int) : Fetcher {
        var calls = 0
        override fun fetch(maxBytes: Int, timeoutMillis: Int, url: String): DnsNameReader {
            calls++
            if (status < 0) throw IOException("down")
            return DnsNameReader(status, ByteArray(0))
        }
    }

    @Test
    fun aRetryableStatusTakesTheFallbackAndMarksNoOrigin() {
        // The direct fetch goes to a closed local port and fails
        val property = System.getProperty("dodo.provider_content.url")
        System.setProperty("dodo.provider_content.url", "http://127.0.0.1:1")
        try { check() } finally {
            if (property == null) System.clearProperty("dodo.provider_content.url") else System.setProperty("dodo.provider_content.url", property)
        }
    }

    private fun check() {
        val prefs = FlutterPrefs(RuntimeEnvironment.getApplication(), 0)
        var now = 100_000_000L
        val directory = BackendDirectory(prefs, { now })
        val fallback = Answer(503)
        directory.refresh(FallbackFetcher(HttpFetcher(), { fallback }))
        assertEquals(1, fallback.calls)
        assertNull(prefs.getString("dodo.android.backend_directory.last_good.v1"))
        // The check time was written, so a refresh within a day asks nothing
        now += 86_399_000L
        directory.refresh(FallbackFetcher(HttpFetcher(), { fallback }))
        assertEquals(1, fallback.calls)
    }
}
