/*
 * Outcomes a geodata update can report, including waiting for network.
 */
package app.dodo.dalnetro.geo;

public enum GeoUpdateState {
    READY,
    UPDATED,
    FAILED,
    WAITING_NETWORK
}
