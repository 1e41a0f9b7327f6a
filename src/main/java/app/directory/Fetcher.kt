/*
 * One HTTP GET of the backend directory code: fetch returns the status code (offset) and the body,
 * read up to maxBytes (data) in a DnsNameReader, the holder HttpFetcher fills. HttpFetcher and
 * FallbackFetcher implement it; BackendDirectory.refresh calls it.
 */
package app.directory

import dns.DnsNameReader

interface Fetcher {
    fun fetch(maxBytes: Int, timeoutMillis: Int, url: String): DnsNameReader
}
