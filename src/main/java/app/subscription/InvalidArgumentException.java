/*
 * IllegalArgumentException subtype that passes its message straight to the superclass.
 */
package app.subscription;

public final class InvalidArgumentException
        extends IllegalArgumentException {
    public InvalidArgumentException(String str) {
        super(str);
    }
}
