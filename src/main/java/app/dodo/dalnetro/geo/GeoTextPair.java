/*
 * Immutable key and value strings; neither is checked for null.
 */
package app.dodo.dalnetro.geo;

public final class GeoTextPair {
    public final String key;
    public final String value;

    public GeoTextPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
