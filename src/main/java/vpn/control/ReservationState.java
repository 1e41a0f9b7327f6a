/*
 * Two-value state enum, NONE or RESERVE_NEW_STOP, with no behavior beyond the constants.
 */
package vpn.control;

public enum ReservationState {
    NONE,
    RESERVE_NEW_STOP
}
