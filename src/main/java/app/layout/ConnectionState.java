package app.layout;

/**
 * Enumerates six connection states, from disabled and unsupported through notConnected and loading
 * to connected and unavailable.
 */
public enum ConnectionState {
    disabled,
    unsupported,
    notConnected,
    loading,
    connected,
    unavailable;

    ConnectionState() {
    }
}
