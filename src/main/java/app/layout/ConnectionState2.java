package app.layout;

public enum ConnectionState2 {
    disabled,
    unsupported,
    notConnected,
    connecting,
    connected,
    verificationRequired;

    ConnectionState2() {
    }
}
