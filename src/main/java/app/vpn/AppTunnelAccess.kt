/*
 * Holds the user, port and password for local SOCKS access, and its string form shows only the
 * port.
 */
package app.vpn

/**
 * Local SOCKS access for the app tunnel. [toString] leaves out the credentials.
 */
public class AppTunnelAccess(
    public val user: String,
    public val port: Int,
    public val password: String,
) {
    override fun toString(): String = "AppTunnel.Access(port=$port)"
}
