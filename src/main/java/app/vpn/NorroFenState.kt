/*
 * Snapshot of VPN running and transition status, backend and server name.
 */
package app.vpn

data class NorroFenState(val running: Boolean, val transitioning: Boolean, val transition: VpnTransition?, val transitionGeneration: Long, val backend: String?, val serverName: String?)
