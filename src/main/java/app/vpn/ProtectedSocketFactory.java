/*
 * Creates sockets, binds them, then asks the VPN service to protect each one before handing it
 * out. Every creation path goes through createBoundSocket. The connecting overloads then pass the
 * socket to connectOrClose, so a failure at either step closes the socket and throws instead of
 * returning it.
 */
package app.vpn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.amnezia.awg.backend.AbstractBackend;

/**
 * SocketFactory whose sockets are protected from the VPN interface, so their
 * traffic bypasses the tunnel.
 */
public final class ProtectedSocketFactory extends SocketFactory {
    public final AbstractBackend.VpnService service;

    public ProtectedSocketFactory(AbstractBackend.VpnService vpnService) {
        service = vpnService;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The wildcard address with port 0 lets the system choose a local port. The returned
        // socket is protected but not connected.
        return createBoundSocket(new InetSocketAddress(0));
    }

    private static Socket connectOrClose(Socket socket, InetSocketAddress endpoint) throws IOException {
        // On an IOException or RuntimeException from connect, the socket is closed and the
        // original exception is rethrown. A failure during close is ignored so that it cannot
        // replace the connect error.
        try {
            socket.connect(endpoint);
            return socket;
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    private Socket createBoundSocket(InetSocketAddress localAddress) throws IOException {
        final Socket socket = new Socket();
        // Bind to the requested local address so the socket is fully initialized
        // before protect() is called
        socket.bind(localAddress);
        // Protect the socket from the VPN interface — try up to 2 times.
        final int maxAttempts = 2;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // A true result returns at once. With maxAttempts 2, a first failure sleeps 100 ms and
            // tries once more, and a second failure skips the sleep and falls through.
            if (service.protect(socket)) {
                android.util.Log.d("AmneziaWG/VpnService", "Socket protected successfully (attempt " + (attempt + 1) + ")");
                return socket;
            }
            android.util.Log.w("AmneziaWG/VpnService",
                    "protect failed for socket (attempt " + (attempt + 1) + " of " + maxAttempts + ")");
            if (attempt < maxAttempts - 1) {
                try {
                    Thread.sleep(100); // brief backoff before retry
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops retrying, so an interrupted caller
                    // goes straight to the close and the IOException.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        android.util.Log.e("AmneziaWG/VpnService", "All protect attempts failed, closing socket");
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // Reached when every attempt failed or the sleep was interrupted. The socket has already
        // been closed here.
        throw new IOException("Unable to protect socket from the VPN interface");
    }

    @Override
    public Socket createSocket (String host, int port) throws IOException {
        final Socket socket = createSocket();
        return connectOrClose(socket, new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket (String host, int port, InetAddress localHost, int localPort) throws IOException {
        // Binds the caller's local address and port before protecting, whereas the two-argument
        // overloads bind the wildcard address.
        final Socket socket = createBoundSocket(new InetSocketAddress(localHost, localPort));
        return connectOrClose(socket, new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket (InetAddress host, int port) throws IOException {
        final Socket socket = createSocket();
        return connectOrClose(socket, new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket (InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        final Socket socket = createBoundSocket(new InetSocketAddress(localAddress, localPort));
        return connectOrClose(socket, new InetSocketAddress(address, port));
    }
}
