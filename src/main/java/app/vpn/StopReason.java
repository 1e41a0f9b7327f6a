/*
 * Reasons a run ends; these constants carry no fields or behavior.
 */
package app.vpn;

public enum StopReason {
    STOPPED,
    RESTART_REQUESTED,
    TIMED_OUT;
}
