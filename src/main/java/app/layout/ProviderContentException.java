/*
 * Checked exception whose message is the given code prefixed with "Provider content: "; the code
 * and status are kept only in private fields.
 */
package app.layout;

public final class ProviderContentException extends Exception {
    private final String code;
    private final Integer status;

    public ProviderContentException(Integer num, String str) {
        super("Provider content: ".concat(str));
        code = str;
        status = num;
    }
}
