package app.dodo.dalnetro.geo

import app.dodo.dalnetro.ResponseHeaders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException

/** The checks a resumed geodata download rests on: 200/206 framing, validators, retry rules. */
class RangeResponsesTest {
    private fun headers(vararg pairs: Pair<String, String>) =
        ResponseHeaders { name -> pairs.filter { it.first == name }.map { it.second }.ifEmpty { null } }

    private fun refused(block: () -> Unit): String = try {
        block(); fail("accepted"); ""
    } catch (e: ProviderGeoException) {
        e.code
    }

    @Test
    fun aPartialResponseMustContinueExactlyWhereTheFileStopped() {
        val ok = RangeResponses.classify(206, headers("content-length" to "100", "content-range" to "bytes 100-199/200", "etag" to "\"v1\""), 100, "\"v1\"")
        assertEquals(ContentRange(100, 200), ok)
        assertEquals("provider_geo_response", refused {
            RangeResponses.classify(206, headers("content-length" to "50", "content-range" to "bytes 100-149/200"), 100, null)
        })
        // A 206 to a request from byte 0 is refused; a changed ETag means the file changed.
        assertEquals("provider_geo_response", refused { RangeResponses.classify(206, headers("content-length" to "1"), 0, null) })
        assertEquals("provider_geo_changed", refused {
            RangeResponses.classify(206, headers("content-length" to "100", "content-range" to "bytes 100-199/200", "etag" to "\"v2\""), 100, "\"v1\"")
        })
    }

    @Test
    fun fullResponsesAreCappedAndFramedOnce() {
        assertEquals(5L, (RangeResponses.classify(200, headers("content-length" to "5"), 0, null) as FullResponse).total)
        assertEquals("provider_geo_oversized", refused { RangeResponses.classify(200, headers("content-length" to "67108865"), 0, null) })
        assertEquals("provider_geo_response", refused { RangeResponses.classify(200, headers("content-encoding" to "gzip"), 0, null) })
        assertEquals("provider_geo_response", refused {
            RangeResponses.classify(200, headers("content-length" to "5", "transfer-encoding" to "chunked"), 0, null)
        })
        assertEquals("provider_geo_response", refused { RangeResponses.classify(404, headers(), 0, null) })
    }

    @Test
    fun validatorsAndRetries() {
        assertEquals("\"abc\"", RangeResponses.etagOf(headers("etag" to "\"abc\"", "last-modified" to "Tue")))
        // A weak ETag falls back to Last-Modified.
        assertEquals("Tue", RangeResponses.etagOf(headers("etag" to "W/\"abc\"", "last-modified" to "Tue")))
        assertNull(RangeResponses.etagOf(headers("etag" to "W/\"abc\"")))
        assertFalse(RangeResponses.isValidEtag("tab\there"))
        assertTrue(RangeResponses.isRetryable(IOException("reset")))
        assertTrue(RangeResponses.isRetryable(ProviderGeoException("provider_geo_timeout")))
        assertFalse(RangeResponses.isRetryable(ProviderGeoException("provider_geo_oversized")))
        assertFalse(RangeResponses.isRetryable(ProviderGeoChangedAction()))
    }
}
