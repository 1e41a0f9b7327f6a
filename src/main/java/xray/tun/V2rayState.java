package xray.tun;

/**
 * Connection state of the xray core as the services and V2rayController track it; the names are
 * also sent in the OPERATION_STATE extra of service acknowledgements.
 */
public enum V2rayState {
    V2RAY_CONNECTED,
    V2RAY_CONNECTING,
    V2RAY_DISCONNECTED
}
