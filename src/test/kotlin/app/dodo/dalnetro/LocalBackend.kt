package app.dodo.dalnetro

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.rules.ExternalResource

/**
 * A local HTTP server on 127.0.0.1 that a setting (a system property such as dodo.provider_content.url)
 * points the app at for one test; after the test the server stops and the setting is put back.
 */
class LocalBackend(private val setting: String) : ExternalResource() {
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val before = System.getProperty(setting)

    /** Starts serving the contexts made on [server] and points the setting here. */
    fun start() {
        server.start()
        System.setProperty(setting, "http://127.0.0.1:${server.address.port}")
    }

    override fun after() {
        server.stop(0)
        if (before == null) System.clearProperty(setting) else System.setProperty(setting, before)
    }
}
