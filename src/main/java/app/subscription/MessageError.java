/*
 * LocalizedError case holding a message, which localize ignores in favour of fixed text.
 */
package app.subscription;

public final class MessageError extends LocalizedError {
    public final String message;

    public MessageError(String str) {
        this.message = str;
    }
}
