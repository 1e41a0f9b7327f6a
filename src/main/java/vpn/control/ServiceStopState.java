/*
 * Three outcome constants for a service stop, STOPPED, RESTART_REQUESTED and TIMED_OUT, with no
 * behavior beyond them.
 */
package vpn.control;

public enum ServiceStopState {
    STOPPED,
    RESTART_REQUESTED,
    TIMED_OUT
}
