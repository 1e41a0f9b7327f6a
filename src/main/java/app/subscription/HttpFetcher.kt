/*
 * Performs one direct HTTP request, bypassing any proxy, with no redirect following and no
 * caching. It returns the status, headers, body stream and a DisconnectTask that wraps the
 * connection, all inside a SnapshotStream.
 */
package app.subscription

import app.layout.DisconnectTask
import app.layout.SnapshotStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.LinkedHashMap

class HttpFetcher : HttpFetcher2 {
    override fun fetch(
        url: String,
        headers: LinkedHashMap<String, String>,
        timeout: Long
    ): SnapshotStream {
        val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            // 3xx responses come back as they are, with their headers, for the caller to handle.
            connection.instanceFollowRedirects = false
            // The timeout is taken as milliseconds and applies to both connecting and reading.
            val timeoutMillis = timeout.toInt()
            connection.setConnectTimeout(timeoutMillis)
            connection.setReadTimeout(timeoutMillis)
            connection.useCaches = false
            headers.forEach(connection::setRequestProperty)

            val code = connection.responseCode
            val headerMap = LinkedHashMap<String, List<String>>()
            // HttpURLConnection reports the status line under a null key, which is skipped here.
            for ((key, value) in connection.headerFields) {
                if (key != null) {
                    headerMap[key] = value
                }
            }

            // Error responses read the error stream, which may be null, and a failure to open a
            // success body yields a null body instead of throwing.
            val body = if (code >= 400) {
                connection.errorStream
            } else {
                connection.runCatching {
                    inputStream
                }.getOrElse {
                    null
                }
            }
            return SnapshotStream(code, headerMap, body, DisconnectTask(connection, 0), 1)
        } catch (throwable: IOException) {
            connection.disconnect()
            throw throwable
        }
    }
}
