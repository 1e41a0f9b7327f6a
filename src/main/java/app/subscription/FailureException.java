/*
 * Unchecked exception with no fields, message or cause, so only its type distinguishes it.
 */
package app.subscription;

public final class FailureException extends RuntimeException {
}
