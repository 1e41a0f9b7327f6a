/*
 * Supplies the stored AppTunnelAccess through the Clock interface.
 */
package app.dodo.dalnetro;

import functions.Clock;
import app.vpn.AppTunnelAccess;

public final class ValueSupplier implements Clock {

    public final int variant;

    public final AppTunnelAccess access;

    /**
     * Any variant is accepted; both switch branches return the same access object, so get never
     * returns anything else.
     */
    public ValueSupplier(AppTunnelAccess appTunnelAccess, int i) {
        this.variant = i;
        this.access = appTunnelAccess;
    }

    @Override
    public final Object get() {
        int i = this.variant;
        AppTunnelAccess appTunnelAccess = this.access;
        switch (i) {
            case 0:
                int i7 = MainActivity.STABLE;
                return appTunnelAccess;
            default:
                return appTunnelAccess;
        }
    }
}
