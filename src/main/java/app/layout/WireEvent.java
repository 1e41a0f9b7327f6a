/*
 * Event kinds, each bound to the lowercase snake_case string that getWire returns.
 */
package app.layout;

public enum WireEvent {
    REFRESH_SUBSCRIPTION("refresh_subscription"),
    EXPIRY_REMINDER("expiry_reminder"),
    ADD_SUBSCRIPTION("add_subscription"),
    LAYOUT_CHANGED("layout_changed"),
    KEY_REPLACE("key_replace");

    /**
     * Fixed per constant by the constructor and never changed.
     */
    private final String wire;

    WireEvent(String wire) {
        this.wire = wire;
    }

    public final String getWire() {
        return this.wire;
    }
}
