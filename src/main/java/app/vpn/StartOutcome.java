/*
 * Start outcomes; StartOutcomeMapping gives only PREPARE, ordinal 2, a nonzero switch position.
 */
package app.vpn;

public enum StartOutcome {
    NOTHING_SELECTED,
    ALREADY_RUNNING,
    PREPARE,
    CONNECT,
    NO_CONFIG;
}
