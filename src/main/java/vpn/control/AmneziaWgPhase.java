package vpn.control;

/**
 * Phase of the stored surface transition, saved under "flutter.vpn_surface_transition_phase".
 * norrofen's TransitionPhase is this enum. Kotlin callers read key, Java callers value.
 */
public enum AmneziaWgPhase {
    PREPARING("preparing"),
    PENDING("pending"),
    START_DISPATCHED("start_dispatched"),
    STOP_DISPATCHED("stop_dispatched"),
    RESTART_STOPPING("restart_stopping");

    public final String key;
    public final String value;

    AmneziaWgPhase(String key) {
        this.key = key;
        this.value = key;
    }
}
