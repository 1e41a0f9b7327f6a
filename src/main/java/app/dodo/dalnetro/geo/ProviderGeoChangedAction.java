/*
 * Exception carrying the fixed text provider_geo_changed up to ProviderGeoException.
 */
package app.dodo.dalnetro.geo;

public final class ProviderGeoChangedAction extends ProviderGeoException {
    public ProviderGeoChangedAction() {
        super("provider_geo_changed");
    }
}
