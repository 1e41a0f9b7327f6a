/*
 * Lets a LocalizedError travel as an unchecked exception; getError returns the instance given to
 * the constructor.
 */
package app.subscription;

// Carries a typed, localized import error.
public final class WrappedErrorException
        extends RuntimeException {
    private final LocalizedError error;

    public WrappedErrorException(LocalizedError error) {
        this.error = error;
    }

    public final LocalizedError getError() {
        return this.error;
    }
}
