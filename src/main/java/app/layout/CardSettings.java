/*
 * Eight on/off switches for what a card displays and which buttons it offers, compared by value.
 * DEFAULT enables everything except renewButton.
 */
package app.layout;

public final class CardSettings {
    /**
     * The argument order is showTraffic, showExpiry, renewButton, showUpdated, refreshButton,
     * pingButton, collapseButton, menuButton, so the single false is renewButton.
     */
    public static final CardSettings DEFAULT = new CardSettings(true, true, false, true, true, true, true, true);
    public final boolean showTraffic;
    public final boolean showExpiry;
    public final boolean renewButton;
    public final boolean showUpdated;
    public final boolean refreshButton;
    public final boolean pingButton;
    public final boolean collapseButton;
    public final boolean menuButton;

    public CardSettings(boolean showTraffic, boolean showExpiry, boolean renewButton, boolean showUpdated, boolean refreshButton, boolean pingButton, boolean collapseButton, boolean menuButton) {
        this.showTraffic = showTraffic;
        this.showExpiry = showExpiry;
        this.renewButton = renewButton;
        this.showUpdated = showUpdated;
        this.refreshButton = refreshButton;
        this.pingButton = pingButton;
        this.collapseButton = collapseButton;
        this.menuButton = menuButton;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CardSettings)) {
            return false;
        }
        CardSettings that = (CardSettings) other;
        // Two settings are equal only when all eight flags match; flipping any single switch makes
        // them differ.
        return this.showTraffic == that.showTraffic && this.showExpiry == that.showExpiry && this.renewButton == that.renewButton && this.showUpdated == that.showUpdated && this.refreshButton == that.refreshButton && this.pingButton == that.pingButton && this.collapseButton == that.collapseButton && this.menuButton == that.menuButton;
    }

    public final int hashCode() {
        // Starts from the hash of showTraffic times 31, then folds showExpiry through
        // collapseButton in declaration order with app.common.Utils.combineBoolHash, passing 31
        // each time. It adds menuButton's hash last with no further multiplier. Every flag that
        // equals checks takes part, which keeps hashCode consistent with equals.
        int fields = Boolean.hashCode(this.showTraffic);
        return Boolean.hashCode(this.menuButton) + app.common.Utils.combineBoolHash(app.common.Utils.combineBoolHash(app.common.Utils.combineBoolHash(app.common.Utils.combineBoolHash(app.common.Utils.combineBoolHash(app.common.Utils.combineBoolHash(fields * 31, 31, this.showExpiry), 31, this.renewButton), 31, this.showUpdated), 31, this.refreshButton), 31, this.pingButton), 31, this.collapseButton);
    }

    public final String toString() {
        return "Card(showTraffic=" + this.showTraffic + ", showExpiry=" + this.showExpiry + ", renewButton=" + this.renewButton + ", showUpdated=" + this.showUpdated + ", refreshButton=" + this.refreshButton + ", pingButton=" + this.pingButton + ", collapseButton=" + this.collapseButton + ", menuButton=" + this.menuButton + ")";
    }
}
