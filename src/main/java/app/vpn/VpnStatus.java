/*
 * Immutable pair of always-on and lockdown flags with value equality, so two readings compare
 * equal exactly when both flags match.
 */
package app.vpn;

/**
 * Always-on and lockdown state of the VPN service.
 */
public final class VpnStatus {
    public final boolean alwaysOn;
    public final boolean lockdown;

    public VpnStatus(boolean alwaysOn, boolean lockdown) {
        this.alwaysOn = alwaysOn;
        this.lockdown = lockdown;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof VpnStatus)
                && this.alwaysOn == ((VpnStatus) other).alwaysOn
                && this.lockdown == ((VpnStatus) other).lockdown;
    }

    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so (true, false) hashes to
        // 1231*31+1237 = 39398.
        return (Boolean.hashCode(this.alwaysOn) * 31) + Boolean.hashCode(this.lockdown);
    }

    public String toString() {
        return "Status(alwaysOn=" + this.alwaysOn + ", lockdown=" + this.lockdown + ")";
    }
}
