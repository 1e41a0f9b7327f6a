/*
 * States of a connection check: idle, running, then one of three results.
 */
package app.dodo.dalnetro.geo;

public enum ConnectionCheckState {
    IDLE,
    RUNNING,
    SUCCESS,
    WARNING,
    FAILED
}
