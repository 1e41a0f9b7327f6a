/*
 * Immutable value holding three display flags, timer, country and speed, with equality, hashing
 * and a string form that all read exactly these three fields.
 */
package app.layout;

import app.common.Utils;

public final class StatusDisplayState {
    public final boolean showCountry;
    public final boolean showTimer;
    public final boolean showSpeed;

    /**
     * The argument order is timer, country, speed, which differs from the order the fields are
     * declared in.
     */
    public StatusDisplayState(boolean showTimer, boolean showCountry, boolean showSpeed) {
        this.showTimer = showTimer;
        this.showCountry = showCountry;
        this.showSpeed = showSpeed;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The pattern match also rejects null, so equals(null) returns false.
        if (!(o instanceof StatusDisplayState statusDisplayState)) {
            return false;
        }
        if (showTimer != statusDisplayState.showTimer) {
            return false;
        }
        if (showCountry != statusDisplayState.showCountry) {
            return false;
        }
        return showSpeed == statusDisplayState.showSpeed;
    }

    public final int hashCode() {
        // Folds the timer hash, multiplied by 31, and the country flag through
        // Utils.combineBoolHash, then adds the speed hash; equal states therefore always hash
        // alike.
        return Boolean.hashCode(showSpeed) + Utils.combineBoolHash(Boolean.hashCode(showTimer) * 31, 31, showCountry);
    }

    public final String toString() {
        return "Status(showTimer=" + showTimer + ", showCountry=" + showCountry + ", showSpeed=" + showSpeed + ")";
    }
}
