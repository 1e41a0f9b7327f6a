/*
 * An IllegalArgumentException that carries only a message, such as "diagnostics_transport".
 */
package app.diagnostics;

public final class InvalidInputException extends IllegalArgumentException {

    public InvalidInputException(String str) { super(str); }
}
