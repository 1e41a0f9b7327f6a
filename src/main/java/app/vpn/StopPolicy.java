/*
 * NONE and RESERVE_NEW_STOP; ModeSwitchMap numbers them as switch positions 1 and 2.
 */
package app.vpn;

public enum StopPolicy {
    NONE,
    RESERVE_NEW_STOP;
}
