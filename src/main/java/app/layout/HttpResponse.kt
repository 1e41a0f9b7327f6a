/*
 * What PublicContentClient.executeRequest answers: the status, the lowercased headers, the body
 * stream (null when there is none) and the task that disconnects the connection, run by close.
 * Written from its callers.
 */
package app.layout

import java.io.Closeable
import java.io.InputStream

class HttpResponse(
    val code: Int,
    val headers: Map<String, List<String>>,
    val stream: InputStream?,
    private val disconnect: () -> Any?,
    val flags: Int,
) : Closeable {
    override fun close() {
        runCatching { stream?.close() }
        disconnect()
    }
}
