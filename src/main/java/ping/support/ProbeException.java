/*
 * Checked exception carrying a short reason string, which ProbeTask reports as the probe's failure
 * reason.
 */
package ping.support;

public final class ProbeException extends Exception {
    public final String reason;

    public ProbeException(String str) {
        this.reason = str;
    }
}
