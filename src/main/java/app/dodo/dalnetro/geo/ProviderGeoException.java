/*
 * Unchecked error that carries a short code string, also used as its message, for callers to
 * branch on.
 */
package app.dodo.dalnetro.geo;

public class ProviderGeoException extends IllegalArgumentException {
    private final String code;

    public ProviderGeoException(String code) {
        super(code);
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
