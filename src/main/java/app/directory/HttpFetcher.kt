/*
 * Fetches one URL over HTTP directly, bypassing any system proxy, and returns the status code with
 * a size-capped body. Redirects and caching are off, and one timeout covers both connecting and
 * reading.
 */
package app.directory

import dns.DnsNameReader
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import streams.readBounded

class HttpFetcher : Fetcher {
    override fun fetch(maxBytes: Int, timeoutMillis: Int, url: String): DnsNameReader {
        val connection = (URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection)
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "DoDoApp")
            val code = connection.responseCode
            // Status 400 and above reads the error body; otherwise a failing input stream becomes
            // null before readBounded sees it.
            val stream = if (code >= 400) connection.errorStream else runCatching { connection.inputStream }.getOrNull()
            return DnsNameReader(code, readBounded(stream, maxBytes))
        } finally {
            connection.disconnect()
        }
    }
}
