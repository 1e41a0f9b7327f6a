package app.layout;

/**
 * Checked exception that carries only a message, with no cause or extra fields.
 */
public final class ReportFailureException extends Exception {
    public ReportFailureException(String str) {
        super(str);
    }
}
