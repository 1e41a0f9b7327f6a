/*
 * Performs HTTP GET requests through the SOCKS tunnel that tunnelProvider supplies. It opens a
 * socket to the tunnel's port, asks the tunnel to connect to the URL's host, and adds TLS for
 * https. It then writes a hand-built HTTP/1.1 request with Connection: close and returns the
 * parsed status, headers and body. fetch uses get for a JSON request and reads a bounded number of
 * body bytes into a DnsNameReader.
 */
package app.directory

import delegates.StreamUtils
import app.layout.SnapshotStream
import app.log.NetworkHelper
import app.socks.performSocksHandshake
import app.subscription.HttpFetcher2
import app.vpn.AppTunnelAccess
import dns.DnsNameReader
import keys.UriUtils
import java.io.BufferedInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TunnelHttpClient(val tunnelProvider: () -> AppTunnelAccess?) : HttpFetcher2, Fetcher {
    val sslFactory: () -> Any = { SSLSocketFactory.getDefault() }

    override fun get(url: String, headers: LinkedHashMap<String, String>, timeoutMillis: Long): SnapshotStream {
        // Fails at once with ConnectException when no tunnel is available.
        val tunnel = tunnelProvider() ?: throw ConnectException("tunnel unavailable")
        val uri = UriUtils.parseUriOrNull(url) ?: throw IOException("url")
        val host = uri.host
        val port = uri.port
        val scheme = uri.scheme.lowercase()
        // Only http and https URLs that have a host and no user info are accepted.
        if ((scheme != "https" && scheme != "http") ||
            host.isEmpty() || uri.userInfo.isNotEmpty()
        ) throw IOException("url")
        val targetPort = port
            ?: if (scheme == "https") 443 else 80
        // Clamps the timeout into Int range with a 1 ms floor, so 0 or a negative value becomes 1.
        val timeout = timeoutMillis.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        val raw = Socket(Proxy.NO_PROXY)
        try {
            raw.connect(
                InetSocketAddress(InetAddress.getByAddress(byteArrayOf()), tunnel.port),
                timeout
            )
            raw.soTimeout = timeout
            // The tunnel is given the host name and target port, not a resolved address.
            performSocksHandshake(raw, tunnel.user, tunnel.password, host, targetPort)
            // TLS runs over the tunneled socket; the true autoClose flag means closing the TLS
            // socket also closes raw.
            val socket = if (scheme == "https") {
                ((sslFactory() as SSLSocketFactory)
                    .createSocket(raw, host, targetPort, true) as SSLSocket)
                    .apply {
                        soTimeout = timeout
                        startHandshake()
                        // The TLS socket does not check the server name on its own, so after the
                        // handshake the default HostnameVerifier matches host against the session.
                        // A mismatch throws, and the catch below closes the socket.
                        if (!HttpsURLConnection.getDefaultHostnameVerifier()
                                .verify(host, session)
                        ) throw SSLException("hostname")
                    }
            } else raw
            // An empty path becomes "/", and the raw query is appended unchanged.
            val path = "${uri.rawPath.ifEmpty { "/" }}" +
                (uri.rawQuery?.let { "?$it" }.orEmpty())
            // IPv6 literals are bracketed, and the port appears only when the URL gave one.
            val authority = (if (host.contains(':')) "[$host]" else host) +
                (port?.let { ":$it" } ?: "")
            val request = StringBuilder()
                .append("GET ").append(path)
                .append(" HTTP/1.1\r\nHost: ").append(authority)
                .append("\r\nConnection: close\r\n")
            // A CR or LF would start a new line in the request, so either one is rejected.
            // Caller-supplied Host and Connection headers are dropped because the request already
            // carries them.
            headers.forEach { (name, value) ->
                if (name.any { it == '\r' || it == '\n' } || value.any { it == '\r' || it == '\n' })
                    throw IOException("header")
                if (!name.equals("host", true) &&
                    !name.equals("connection", true)
                ) request.append(name).append(": ")
                    .append(value).append("\r\n")
            }
            // The blank line ends the header block.
            request.append("\r\n")
            socket.getOutputStream().write(request.toString().toByteArray())
            socket.getOutputStream().flush()
            // The same buffered stream goes to both the header parser and the body reader, so
            // bytes the parser has buffered remain available for the body.
            val buffered = socket.getInputStream() as? BufferedInputStream
                ?: BufferedInputStream(socket.getInputStream())
            val response = NetworkHelper.parseHttpResponse(buffered)
            // The closer closes raw, so the caller must close the returned SnapshotStream to
            // release the connection.
            return SnapshotStream(
                response.status, response.headers, NetworkHelper.openBody(buffered, response.headers),
                AutoCloseable { raw.close() }, 1
            )
        } catch (throwable: Throwable) {
            // On any failure, including TLS or parse errors, the socket is closed before the
            // exception is rethrown.
            runCatching { raw.close() }
            throw throwable
        }
    }

    /**
     * use closes the connection once at most maximumBytes of the body have been read.
     */
    override fun fetch(maximumBytes: Int, timeoutMillis: Int, url: String): DnsNameReader =
        get(
            url, linkedMapOf(
                "Accept" to "application/json",
                "User-Agent" to "",
            ),
            timeoutMillis.toLong()
        ).use {
            DnsNameReader(
                it.version, StreamUtils.readAtMost(
                    it.stream,
                    maximumBytes
                )
            )
        }
}
