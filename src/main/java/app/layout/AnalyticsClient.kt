/*
 * Posts a signed analytics body to one of two fixed endpoints and returns the status, the body and
 * a retry delay. Path, size and header rules are checked before any I/O. A daemon timer and a
 * nanosecond deadline bound the call, and the response is read into a capped buffer.
 */
package app.layout

import L2.AnalyticsResult
import app.subscription.toUtf8Bytes
import java.io.ByteArrayOutputStream
import java.util.Timer

class AnalyticsClient(val httpClient: PublicContentClient) {
    fun sendAnalytics(path: String, body: String, headers: LinkedHashMap<String, String>, listener: Listener, timeoutMillis: Long): AnalyticsResult {
        val content = body.toUtf8Bytes()
        // Withdraw bodies are limited to 8192 bytes and snapshot bodies to 65536. The headers must
        // be exactly timestamp, nonce and signature.
        if (path !in setOf("/analytics/app/v1/snapshots", "/analytics/app/v1/withdraw") || content.size > (if (path == "/analytics/app/v1/withdraw") 8192 else 65536) ||
            headers.size != 3 || !headers.keys.containsAll(listOf("timestamp", "nonce", "signature"))) throw XrayRuntimeException("analytics_request", 0)
        // The timestamp must be 1 to 12 digits with no leading zero. The nonce and signature must
        // be 43 and 86 characters of the URL-safe Base64 alphabet.
        if (!timestampPattern.matches(headers["timestamp"].orEmpty()) || !noncePattern.matches(headers["nonce"].orEmpty()) ||
            !signaturePattern.matches(headers["signature"].orEmpty())) throw XrayRuntimeException("analytics_request", 0)
        // The timeout is clamped to 1..20000 ms, so 0 becomes 1 and 60000 becomes 20000. The same
        // value schedules the timer.
        val deadline = System.nanoTime() + minOf(timeoutMillis, 20_000L).coerceAtLeast(1) * 1_000_000L
        val watchdog = Timer(true)
        try {
            watchdog.schedule(TimerCallbackTask(listener), minOf(timeoutMillis, 20_000L).coerceAtLeast(1))
            val requestHeaders = linkedMapOf(
                "User-Agent" to "Example-App-Analytics/1", "Accept" to "application/json", "Accept-Encoding" to "identity",
                "Content-Type" to "application/json", "Content-Length" to content.size.toString(),
                "x-dodo-analytics-timestamp" to headers.getValue("timestamp"),
                "x-dodo-analytics-nonce" to headers.getValue("nonce"),
                "x-dodo-analytics-signature" to headers.getValue("signature"),
            )
            if (listener.cancelled) throw XrayRuntimeException("analytics_transport", 0)
            // Setting for local runs and tests: the backend origin dodo.provider_content.url (as
            // KeyReplaceSync posts to it) in place of the fixed one.
            val response = httpClient.executeRequest(HttpRequest("POST", (System.getProperty("dodo.provider_content.url") ?: "https://api.service.example") + path, requestHeaders, content, 10_000L, 10_000L), listener)
            response.use {
                // A declared length over 8192 is rejected before reading. The loop below still
                // enforces the cap for bodies that declare no length.
                it.singleHeader("content-length")?.toLongOrNull()?.takeIf { value -> value > 8192L }?.let { listener.onLimitExceeded(); throw XrayRuntimeException("analytics_response", 0) }
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                val stream = it.stream
                if (stream != null) {
                    while (true) {
                        if (System.nanoTime() > deadline) throw XrayRuntimeException("analytics_transport", 0)
                        val count = stream.read(buffer)
                        if (count < 0) break
                        // Refuses a read that would push the total past 8192 bytes, for example
                        // 300 bytes arriving when 8000 are already buffered.
                        if (count > 8192 - output.size()) { listener.onLimitExceeded(); throw XrayRuntimeException("analytics_response", 0) }
                        output.write(buffer, 0, count)
                    }
                }
                val status = it.code
                // Redirects are rejected, as are values outside 100..599.
                if (status !in 100..599 || status in 300..399) throw XrayRuntimeException("analytics_response", 0)
                val retry = it.singleHeader("retry-after").orEmpty()
                // Retry-after is accepted only as 1 to 9 digits of seconds. It is capped at
                // 31536000 and converted to milliseconds, so 120 gives 120000. Any other value
                // yields null.
                val retryMillis = retry.takeIf(retryAfterPattern::matches)?.toLongOrNull()?.coerceIn(0, 31_536_000) ?: return AnalyticsResult(status, output.toByteArray(), null)
                return AnalyticsResult(status, output.toByteArray(), retryMillis * 1000)
            }
        } catch (e: Exception) {
            // Any Exception raised in the try block, including those thrown inside it, surfaces as
            // analytics_transport.
            throw XrayRuntimeException("analytics_transport", 0)
        } finally {
            watchdog.cancel()
        }
    }

    fun HttpResponse.singleHeader(name: String): String? {
        val values = headers[name] ?: return null
        // A header sent more than once, or sent with no values, fails the response.
        if (values.size != 1) throw XrayRuntimeException("analytics_response", 0)
        return values.first()
    }

    companion object {
        val timestampPattern = Regex("[1-9][0-9]{0,11}")
        val noncePattern = Regex("[A-Za-z0-9_-]{43}")
        val signaturePattern = Regex("[A-Za-z0-9_-]{86}")
        val retryAfterPattern = Regex("[0-9]{1,9}")
    }
}
