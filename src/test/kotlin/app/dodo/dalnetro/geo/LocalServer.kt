/*
 * A small HTTP server on 127.0.0.1 for the geo tests: each path answers with a status and a body
 * the test sets; other paths answer 404.
 */
package app.dodo.dalnetro.geo

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class LocalServer : AutoCloseable {
    val routes = java.util.concurrent.ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = routes[exchange.requestURI.path] ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(code, if (code == 204 || body.isEmpty()) -1 else body.size.toLong())
            if (code != 204 && body.isNotEmpty()) exchange.responseBody.use { it.write(body) } else exchange.close()
        }
        start()
    }
    val base: String get() = "http://127.0.0.1:" + server.address.port

    /** The probe paths of the connection check, all answering. */
    fun serveProbes(): LocalServer {
        routes["/generate_204"] = 204 to ByteArray(0)
        routes["/library/test/success.html"] = 200 to "Success".toByteArray()
        routes["/__down"] = 200 to ByteArray(262_144)
        return this
    }

    override fun close() = server.stop(0)
}
