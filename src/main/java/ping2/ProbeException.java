/*
 * Checked exception that carries a short failure reason; it sets no message, so getMessage()
 * returns null.
 */
package ping2;

public final class ProbeException extends Exception {
    private final String reason;

    public ProbeException(String str) {
        this.reason = str;
    }

    public final String getReason() {
        return this.reason;
    }
}
