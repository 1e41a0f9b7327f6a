/*
 * ConnectResult variant carrying a reason string set once at construction.
 */
package app.subscription;

public final class Failed
        extends ConnectResult {
    public final String reason;

    public Failed(String str) {
        this.reason = str;
    }
}
