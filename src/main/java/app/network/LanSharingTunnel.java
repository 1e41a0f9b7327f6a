/*
 * Holds LAN sharing tunnel settings; toString shows the port and only whether a password is set,
 * never the credentials. The constructor takes password, port, then username.
 */
package app.network;

public final class LanSharingTunnel {
    public final int port;
    public final String password;
    public final String username;

    public LanSharingTunnel(String str, int i, String str2) {
        this.port = i;
        this.password = str;
        this.username = str2;
    }

    @Override
    public final String toString() {
        return "LanSharing.Tunnel(port=" + this.port + ", auth=" + (this.password != null ? "password" : "noauth") + ")";
    }
}
