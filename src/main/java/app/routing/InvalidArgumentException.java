/*
 * An IllegalArgumentException subtype that only passes its message to the parent.
 */
package app.routing;

public final class InvalidArgumentException extends IllegalArgumentException {
    public InvalidArgumentException(String str) {
        super(str);
    }
}
