/*
 * Two failover statuses, each fixed to a text key string that getTextKey returns.
 */
package app.vpn;

public enum FailoverStatus {
    STATUS_DROP("failoverStatusDrop"),
    NO_INTERNET("failoverStatusNoInternet");

    private final String textKey;

    private FailoverStatus(String str) {
        this.textKey = str;
    }

    public final String getTextKey() {
        return this.textKey;
    }
}
