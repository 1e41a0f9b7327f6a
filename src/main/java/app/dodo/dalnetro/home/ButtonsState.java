/*
 * Immutable value holder for two button groups, ping and refresh, each described by enabled, busy
 * and dimmed flags. equals, hashCode and toString all derive from the six flags, so two instances
 * with identical flags are interchangeable.
 */
package app.dodo.dalnetro.home;

/**
 * Presentation state for ping and refresh buttons.
 */
public final class ButtonsState {
    public final boolean pingEnabled;
    public final boolean pingBusy;
    public final boolean pingDimmed;
    public final boolean refreshEnabled;
    public final boolean refreshBusy;
    public final boolean refreshDimmed;

    public ButtonsState(boolean pingEnabled, boolean pingBusy, boolean pingDimmed,
                        boolean refreshEnabled, boolean refreshBusy, boolean refreshDimmed) {
        this.pingEnabled = pingEnabled;
        this.pingBusy = pingBusy;
        this.pingDimmed = pingDimmed;
        this.refreshEnabled = refreshEnabled;
        this.refreshBusy = refreshBusy;
        this.refreshDimmed = refreshDimmed;
    }

    @Override
    public int hashCode() {
        // Folds the six flags in declaration order with the multiply-by-31 step; Boolean.hashCode
        // yields 1231 for true and 1237 for false, so reordering the flags changes the hash, and
        // overflow simply wraps.
        int result = Boolean.hashCode(pingEnabled);
        result = 31 * result + Boolean.hashCode(pingBusy);
        result = 31 * result + Boolean.hashCode(pingDimmed);
        result = 31 * result + Boolean.hashCode(refreshEnabled);
        result = 31 * result + Boolean.hashCode(refreshBusy);
        result = 31 * result + Boolean.hashCode(refreshDimmed);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // instanceof also rejects null, so equals(null) is false, and because the class is final
        // no subclass can break symmetry.
        if (!(other instanceof ButtonsState)) return false;
        ButtonsState o = (ButtonsState) other;
        return pingEnabled == o.pingEnabled &&
                pingBusy == o.pingBusy &&
                pingDimmed == o.pingDimmed &&
                refreshEnabled == o.refreshEnabled &&
                refreshBusy == o.refreshBusy &&
                refreshDimmed == o.refreshDimmed;
    }

    @Override
    public String toString() {
        // The text begins with Buttons rather than the class name.
        return "Buttons(pingEnabled=" + pingEnabled +
                ", pingBusy=" + pingBusy +
                ", pingDimmed=" + pingDimmed +
                ", refreshEnabled=" + refreshEnabled +
                ", refreshBusy=" + refreshBusy +
                ", refreshDimmed=" + refreshDimmed + ")";
    }
}
