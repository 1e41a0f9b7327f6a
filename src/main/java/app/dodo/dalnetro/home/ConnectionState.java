/*
 * Names four connection states: disconnected, connecting, connected and disconnecting.
 */
package app.dodo.dalnetro.home;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
