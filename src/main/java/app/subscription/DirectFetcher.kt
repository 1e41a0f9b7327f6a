/*
 * The direct request of SubscriptionFetcher.retryWithHwid: one GET without proxy, redirects
 * followed by HttpURLConnection, body read up to limit bytes (more fails). Gives the final URL,
 * status, lowercased headers and body.
 */
package app.subscription

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

class DirectFetcher {
    class Response(val finalUrl: Any, val status: Int, val headers: Any, val body: Any)

    fun fetch(url: String, headers: Map<String, String>, timeoutMillis: Long, limit: Int): Response {
        val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMillis.toInt()
            connection.readTimeout = timeoutMillis.toInt()
            connection.useCaches = false
            headers.forEach(connection::setRequestProperty)
            val status = connection.responseCode
            val responseHeaders = LinkedHashMap<String, String>()
            for ((key, values) in connection.headerFields) {
                if (key != null) responseHeaders[UrlUtils.lowercase(key)] = values.joinToString(", ")
            }
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val out = ByteArrayOutputStream()
            stream?.use {
                val buffer = ByteArray(16_384)
                while (true) {
                    val count = it.read(buffer)
                    if (count < 0) break
                    if (out.size() + count > limit) throw IOException("response too large")
                    out.write(buffer, 0, count)
                }
            }
            return Response(connection.url.toString(), status, responseHeaders, out.toByteArray())
        } finally {
            connection.disconnect()
        }
    }
}
