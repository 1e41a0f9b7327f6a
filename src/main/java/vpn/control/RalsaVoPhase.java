package vpn.control;

/**
 * Direction of the stored surface transition, saved under "flutter.vpn_surface_transition".
 * app.vpn's ProtocolEntry is this enum.
 */
public enum RalsaVoPhase {
    STARTING("starting"),
    STOPPING("stopping");

    public final String key;

    RalsaVoPhase(String key) {
        this.key = key;
    }
}
