/*
 * Checked exception carrying only its fixed message and no cause.
 */
package app.network;

public final class InvalidNetworkAnswerException extends Exception {
    public InvalidNetworkAnswerException() {
        super("invalid network answer");
    }
}
