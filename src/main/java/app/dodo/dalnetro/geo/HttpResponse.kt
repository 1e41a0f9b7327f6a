/*
 * Bundles a status code, ordered header pairs and a body stream with the socket that carries them.
 */
package app.dodo.dalnetro.geo

import java.io.Closeable
import java.io.InputStream
import java.net.Socket

class HttpResponse(
    val status: Int,
    val headers: ArrayList<Pair<String, String>>,
    val body: InputStream,
    private val socket: Socket,
) : Closeable {
    fun headerValues(name: String): ArrayList<String>? {
        // Names must match exactly, including case. No match gives null instead of an empty list.
        val values = headers.filter { it.first == name }.mapTo(ArrayList()) { it.second }
        return values.ifEmpty { null }
    }

    override fun close() {
        try {
            // Closing the socket is the only cleanup; a failure is passed to a.a_2.p instead of
            // thrown.
            socket.close()
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }
    }
}
