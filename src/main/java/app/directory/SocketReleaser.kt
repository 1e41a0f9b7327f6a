/*
 * Written from its caller (ProxiedHttpClient): the releaser a fetched response carries, which
 * closes the socket the body is read from once the caller is done with the stream.
 */
package app.directory

import java.net.Socket

class SocketReleaser(val owner: Any?, val socket: Socket, val kind: Int) : () -> Unit {
    override fun invoke() {
        runCatching { socket.close() }
    }
}
