/*
 * Checked exception for public content errors that carries a string code and an Integer status,
 * which may be null, both readable through getters.
 */
package app.layout;

public final class PublicContentException extends Exception {
    private final String code;
    private final Integer status;

    public PublicContentException(Integer num, String str) {
        // A null code makes concat throw NullPointerException before the exception is built.
        super("Public content: ".concat(str));
        code = str;
        status = num;
    }

    public final String getCode() {
        return code;
    }

    public final Integer getStatus() {
        return status;
    }
}
