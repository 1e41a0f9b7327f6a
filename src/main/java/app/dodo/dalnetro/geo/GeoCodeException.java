/*
 * Unchecked exception whose message and code are the same string.
 */
package app.dodo.dalnetro.geo;

import regex.RegexPattern;

public final class GeoCodeException extends RuntimeException {
    /**
     * Matches geo_ followed by 1 to 80 lowercase letters or underscores.
     */
    public static final RegexPattern CODE_PATTERN = new RegexPattern("geo_[a-z_]{1,80}");
    private final String code;

    public GeoCodeException(String code) {
        super(code);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
