/*
 * Fetches through primary and falls back to the fallback fetcher, which may be absent, when
 * primary throws IOException or returns a result whose offset is 451, 502, 503 or 504.
 */
package app.directory

import dns.DnsNameReader
import java.io.IOException

class FallbackFetcher(val primary: HttpFetcher, val fallback: () -> Fetcher?) : Fetcher {
    override fun fetch(maximumBytes: Int, timeoutMillis: Int, url: String): DnsNameReader {
        val direct = try {
            primary.fetch(maximumBytes, timeoutMillis, url)
        } catch (throwable: IOException) {
            // With no fallback, the original exception is rethrown; if the fallback itself throws,
            // that exception propagates instead.
            return fallback()?.fetch(maximumBytes, timeoutMillis, url) ?: throw throwable
        }
        if (direct.offset in listOf(451, 502, 503, 504)) {
            fallback()?.let {
                // If the fallback fails here, the primary result is returned rather than an error.
                return try {
                    it.fetch(maximumBytes, timeoutMillis, url)
                } catch (e: IOException) {
                    direct
                }
            }
        }
        return direct
    }
}
