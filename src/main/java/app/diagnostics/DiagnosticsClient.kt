/*
 * Makes one blocking HTTPS call to a fixed diagnostics host and turns the response into an
 * EncodedPayload holding the status, the body bytes and a clamped retry delay. sendRequest puts
 * its connection into current before it checks the cancel flag in canceled. TIMEOUT_MS, counted
 * from the caller's startedAt, bounds the whole body read, and MAX_RESPONSE_BYTES caps the body.
 * deliverOnce lets several completion paths race while the callback still fires once.
 */
package app.diagnostics

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class DiagnosticsClient {
    private val baseUrl = System.getProperty("dodo.diagnostics.url", "https://api.diagnostics.example")
    // app.json.NamedThreadFactory kind 5: threads named "dodo-diagnostics-http".
    val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "dodo-diagnostics-http").apply { isDaemon = true } }

    fun sendRequest(
        method: String,
        path: String,
        body: String?,
        credential: AndroidDiagnosticCredential?,
        current: AtomicReference<HttpURLConnection?>,
        canceled: Pair<AtomicBoolean, HttpURLConnection?>,
        startedAt: Long,
    ): EncodedPayload {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        current.set(connection)
        // Because current is set before the flag is tested, a cancel is either seen here or finds
        // this connection already stored in current.
        if (canceled.first.get()) throw IllegalStateException()
        // Redirects are not followed, so a 3xx status is rejected further down.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.connectTimeout = TIMEOUT_MS.toInt()
        connection.readTimeout = TIMEOUT_MS.toInt()
        connection.requestMethod = method
        connection.setRequestProperty("User-Agent", "DoDo-Diagnostics/3")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (body != null) connection.setRequestProperty("Content-Type", "application/json")
        if (credential != null) {
            connection.setRequestProperty("Authorization", "Bearer ${credential.installationId}.${credential.token}")
        }
        if (body != null) {
            val encoded = body.toByteArray(Charsets.UTF_8)
            connection.doOutput = true
            // Fixed-length streaming needs the exact UTF-8 byte count, which is why the body is
            // encoded first.
            connection.setFixedLengthStreamingMode(encoded.size)
            connection.outputStream.use { output -> output.write(encoded) }
        }
        val status = connection.responseCode
        // A declared length over the cap is rejected before any body is read.
        val declaredLength = connection.getHeaderField("content-length")?.let(String::toLongOrNull)
        if (declaredLength != null && declaredLength > MAX_RESPONSE_BYTES) {
            throw InvalidInputException("diagnostics_response")
        }
        // For 4xx and 5xx statuses the standard inputStream throws, so the error stream is read
        // instead; if that is null, the body stays empty.
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val output = ByteArrayOutputStream()
        stream?.use { input ->
            val buffer = ByteArray(4096)
            while (true) {
                // Elapsed time is checked before each read, so a slow trickle of bytes cannot keep
                // the loop going past the overall limit.
                val elapsedMillis = (System.nanoTime() - startedAt) / 1_000_000L
                if (elapsedMillis > TIMEOUT_MS) throw InvalidInputException("diagnostics_transport")
                val read = input.read(buffer)
                if (read < 0) break
                // This allows exactly 32,768 bytes in total: with 30,000 bytes buffered, a
                // 4,096-byte read exceeds the 2,768 bytes left and throws.
                if (read > MAX_RESPONSE_BYTES - output.size()) throw InvalidInputException("diagnostics_response")
                output.write(buffer, 0, read)
            }
        }
        if (status !in 100..599 || status in 300..399) throw InvalidInputException("diagnostics_response")
        // Retry-After counts only as one to six digits and is clamped to at most 86,400. For
        // example, "120" gives 120, "999999" gives 86,400, and a date form or a missing header
        // gives null.
        return EncodedPayload(
            status,
            output.toByteArray(),
            connection.getHeaderField("retry-after").orEmpty()
                .takeIf(retryAfterPattern::matches)
                ?.toLong()
                ?.coerceIn(0, 86_400),
        )
    }

    /**
     * Written from DiagnosticsManager.performUpload, as DiagnosticsFetchTask runs a request: sends
     * it on this thread and delivers the payload, or a diagnostics_transport failure, once through
     * finished; the connection is released after delivery on both paths.
     */
    fun perform(
        method: String,
        path: String,
        body: String?,
        credential: AndroidDiagnosticCredential?,
        current: AtomicReference<HttpURLConnection?>,
        request: TaskHolder,
        finished: AtomicBoolean,
        callback: (Result<EncodedPayload>) -> Unit,
    ) {
        try {
            val payload = sendRequest(method, path, body, credential, current, Pair(request.primary as AtomicBoolean, null), System.nanoTime())
            deliverOnce(finished, callback, Result.success(payload))
        } catch (_: Throwable) {
            deliverOnce(finished, callback, Result.failure(InvalidInputException("diagnostics_transport")))
        } finally {
            current.getAndSet(null)?.disconnect()
        }
    }

    companion object {
        /**
         * Written from DiagnosticsManager.performUpload: a request the manager built is refused
         * before sending when its method is not one the protocol uses, a POST or PUT has no body,
         * or the body is over the 32 KiB the service accepts.
         */
        fun validateRequest(method: String, path: String, body: String?, credential: AndroidDiagnosticCredential?) {
            if (method !in setOf("POST", "PUT", "DELETE") || !path.startsWith("/api/v3/diagnostics/") ||
                (method != "DELETE" && body == null) ||
                (body != null && body.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BYTES)
            ) {
                throw InvalidInputException("diagnostics_request")
            }
        }

        private const val TIMEOUT_MS: Long = 20_000
        private const val MAX_RESPONSE_BYTES: Int = 32_768
        val retryAfterPattern: Regex = Regex("[0-9]{1,6}")

        fun deliverOnce(
            delivered: AtomicBoolean,
            callback: (Result<EncodedPayload>) -> Unit,
            result: Result<EncodedPayload>,
        ) {
            // compareAndSet lets only the first caller holding this flag run the callback.
            if (delivered.compareAndSet(false, true)) callback(result)
        }
    }
}
