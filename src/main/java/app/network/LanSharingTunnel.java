/*
 * Holds LAN sharing tunnel settings; toString shows the port and only whether a password is set,
 * never the credentials. The constructor takes password, port, then username.
 */
package app.network;

public final class LanSharingTunnel {
    public final int port;
    public final String password;
    public final String username;

    public LanSharingTunnel(String password, int port, String username) {
        this.port = port;
        this.password = password;
        this.username = username;
    }

    @Override
    public final String toString() {
        return "LanSharing.Tunnel(port=" + this.port + ", auth=" + (this.password != null ? "password" : "noauth") + ")";
    }
}
