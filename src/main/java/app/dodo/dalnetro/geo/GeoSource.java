/*
 * Abstract source whose subclasses supply a key and a label.
 */
package app.dodo.dalnetro.geo;

public abstract class GeoSource {
    public abstract String key();

    public abstract String label();
}
