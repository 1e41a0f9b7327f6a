/*
 * Fifteen error kinds, each paired with a camelCase name that getDartName returns. Declaration
 * order sets the ordinals, so reordering or inserting constants changes what any code that
 * switches on ordinal numbers sees.
 */
package app.subscription;

public enum ErrorCode {
    INVALID_URL("invalidUrl"),
    TRANSPORT("transport"),
    TLS("tls"),
    HTTP("http"),
    HWID_REQUIRED("hwidRequired"),
    HWID_LIMIT("hwidLimit"),
    EXPIRED("expired"),
    UNSUPPORTED("unsupported"),
    OVERSIZED("oversized"),
    DEADLINE("deadline"),
    REDIRECT_REJECTED("redirectRejected"),
    ATTEMPT_LIMIT("attemptLimit"),
    CANCELLED("cancelled"),
    PROTECTED_RESPONSE("protectedResponse"),
    FALLBACK_PROVIDER_MISMATCH("fallbackProviderMismatch");

    private final String dartName;

    ErrorCode(String str) {
        this.dartName = str;
    }

    public final String getDartName() {
        return this.dartName;
    }
}
