/*
 * Unchecked exception whose message and code are the same string.
 */
package app.dodo.dalnetro.geo;

import kotlin.text.Regex;

public final class GeoCodeException extends RuntimeException {
    /**
     * Matches geo_ followed by 1 to 80 lowercase letters or underscores.
     */
    public static final Regex CODE_PATTERN = new Regex("geo_[a-z_]{1,80}");
    private final String code;

    public GeoCodeException(String code) {
        super(code);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
