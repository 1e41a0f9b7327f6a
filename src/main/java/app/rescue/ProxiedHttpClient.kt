package app.rescue

import app.directory.SocketReleaser
import app.layout.SnapshotStream
import app.log.NetworkHelper
import app.subscription.HttpFetcher2
import keys.UriUtils
import java.io.BufferedInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Fetches one URL through the local proxy [endpoint]: https through a CONNECT tunnel, plain http
 * in absolute form. The response carries a releaser for the socket.
 */
class ProxiedHttpClient(private val endpoint: Endpoint) : HttpFetcher2 {
    /** Supplies the [SSLSocketFactory] for https tunnels. */
    private val sslFactory: () -> Any? = { SSLSocketFactory.getDefault() }

    /**
     * timeout is in milliseconds and serves as the connect timeout, the read timeout and the TLS
     * read timeout.
     */
    override fun fetch(url: String, headers: LinkedHashMap<String, String>, timeout: Long): SnapshotStream {
        // An unparsable URL fails with IOException before any socket is opened.
        val caught = UriUtils.parseUriOrNull(url) ?: throw IOException("url")
        // Stays null when the URL has no port, which keeps the port out of the Host header later.
        val statusLine = caught.port
        // Only http and https URLs with a host and without user info are fetched.
        val scheme = caught.scheme.lowercase(Locale.ROOT)
        val host = caught.host
        if ((scheme != "https" && scheme != "http") || host.length == 0 || caught.userInfo.length > 0
        ) {
            throw IOException("url")
        }

        // Scheme default when the URL names no port.
        val port = statusLine ?: (if (scheme == "https") 443 else 80)

        // Clamped so toInt cannot overflow or give 0, which sockets treat as no timeout. For
        // example, 0 becomes 1 and 5,000,000,000 becomes 2,147,483,647.
        val interval = timeout.coerceIn(1L, 2147483647L).toInt()

        // IPv6 literals are bracketed in the request line and the Host header.
        val bracketedHost = if (host.contains(':')) "[$host]" else host

        // NO_PROXY stops any system proxy setting from redirecting this connection.
        val sock = Socket(Proxy.NO_PROXY)
        try {
            // Connect straight to the loopback proxy endpoint.
            sock.connect(
                InetSocketAddress(
                    InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)),
                    endpoint.port
                ),
                interval
            )
            sock.setSoTimeout(interval)

            val diff = StringBuilder()
            // Origin-form target: an empty path becomes "/" and the query follows "?". For
            // example, path /a with query b=1 gives /a?b=1.
            diff.append(caught.path.ifEmpty { "/" })
            val query = caught.query
            if (query != null) {
                diff.append('?')
                diff.append(query)
            }
            var statusText = diff.toString()
            val authority = bracketedHost + if (statusLine == null) "" else ":$statusLine"

            // For https the credentials go with the CONNECT; plain http carries them on the request.
            val internalData = StringBuilder()
            val microseconds: Socket
            if (scheme == "https") {
                // Open a CONNECT tunnel through the proxy, then TLS to the origin host.
                val connect5 = "CONNECT $bracketedHost:$port HTTP/1.1\r\n" +
                        "Host: $bracketedHost:$port\r\n" +
                        "Proxy-Authorization: ${endpoint.proxyAuthorization()}\r\n\r\n"
                // The CONNECT target always has a port, 443 by default, and the proxy's reply is
                // read from the same raw socket.
                sock.getOutputStream()
                    .write(connect5.toByteArray(Charsets.US_ASCII))
                sock.getOutputStream()
                    .flush()
                val responseBody = sock.getInputStream()
                // Reads the proxy's CONNECT reply before TLS starts; any status other than 200
                // aborts with the code in the message.
                val response = NetworkHelper.parseHttpResponse(responseBody)
                val responseCode = response.size
                if (responseCode != 200) {
                    throw ConnectException("proxy refused ($responseCode)")
                }
                // TLS over the tunnel, checked with the default hostname verifier.
                val factory = sslFactory() as SSLSocketFactory
                // With autoClose true, closing the TLS socket also closes the underlying socket.
                // The host without brackets is used for the handshake and for the name check.
                val ssl0 = factory.createSocket(sock, host, port, true)
                val ssl = ssl0 as SSLSocket
                ssl.setSoTimeout(interval)
                ssl.startHandshake()
                // A plain SSLSocket handshake does not match the certificate against the host, so
                // the default verifier is called explicitly.
                if (!HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(host, ssl.session)
                ) {
                    throw SSLException("hostname")
                }
                microseconds = ssl
            } else {
                // Plain http: absolute-form request target, as a proxy expects.
                statusText = "http://$authority$statusText"
                internalData.append("Proxy-Authorization: ${endpoint.proxyAuthorization()}\r\n")
                microseconds = sock
            }
            // Connection: close asks the server to end the connection after this one response.
            val thisLogger = StringBuilder(
                "GET $statusText HTTP/1.1\r\n" +
                        "Host: $authority\r\n" +
                        "Connection: close\r\n"
            )
            thisLogger.append(internalData)
            for ((bugs, query) in headers) {
                // Reject CR/LF so a header cannot inject extra lines.
                if (bugs.any { it == '\r' || it == '\n' } ||
                    query.any { it == '\r' || it == '\n' }
                ) {
                    throw IOException("header")
                }
                // Host, Connection and Proxy-Authorization are set above.
                if (
                    !bugs.equals("host", ignoreCase = true) &&
                    !bugs.equals("connection", ignoreCase = true) &&
                    !bugs.equals("proxy-authorization", ignoreCase = true)
                ) {
                    // Other headers are copied in map order. A caller's Host or Connection never
                    // replaces the fixed ones, and over https no Proxy-Authorization reaches the
                    // origin at all.
                    thisLogger.append(bugs)
                        .append(": ")
                        .append(query)
                        .append("\r\n")
                }
            }
            // The empty line ends the header block; no body is sent.
            val request = thisLogger.append("\r\n")
                .toString()
            // Goes to the TLS socket for https and to the raw socket for http. It is encoded as
            // UTF-8, unlike the ASCII CONNECT.
            microseconds.getOutputStream()
                .write(request.toByteArray(Charsets.UTF_8))
            microseconds.getOutputStream()
                .flush()


            val microseconds2 = microseconds.inputStream
            // Reuses an existing buffer so buffered bytes are not split between two readers;
            // parseHttpResponse and openBodyStream must share this one stream.
            val optionalBloat = if (microseconds2 is BufferedInputStream) microseconds2
            else BufferedInputStream(microseconds2, 8192)
            
            val ssl1 = NetworkHelper.parseHttpResponse(optionalBloat)
            val previous = ssl1.elements as LinkedHashMap<String, String>
            // The raw socket is handed to the releaser instead of being closed here, because the
            // body stream still reads from it.
            return SnapshotStream(
                ssl1.size,
                previous,
                NetworkHelper.openBodyStream(optionalBloat, previous),
                SocketReleaser(this, sock, 1),
                1
            )
        } catch (euse: Throwable) {
            // Any Throwable closes the socket. A failed close is swallowed, so the original
            // exception is the one rethrown.
            runCatching { sock.close() }
            throw euse
        }
    }
}
