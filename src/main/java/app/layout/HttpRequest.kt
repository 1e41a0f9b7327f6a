/*
 * Carries an HTTP request's method, URL, ordered headers, optional body and two timeouts.
 */
package app.layout

internal class HttpRequest(
    val method: String,
    val url: String,
    val headers: LinkedHashMap<String, String>,
    val body: ByteArray?,
    val connectTimeoutMillis: Long,
    val readTimeoutMillis: Long,
)
