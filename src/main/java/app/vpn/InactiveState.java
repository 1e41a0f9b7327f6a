/*
 * Tunnel state with no fields and a shared INACTIVE instance. Any two objects of exactly this
 * class are equal, hash to 0 and print as Inactive{}.
 */
package app.vpn;

import tunnel.TunnelState;

public final class InactiveState extends TunnelState {
    public static final InactiveState INACTIVE = new InactiveState();

    @Override
    public boolean equals(Object object) {
        final boolean ret;

        if (this != object) {
            if (object != null) {
                if (InactiveState.class == object.getClass()) {
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
        } else  {
            ret = true;
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // A constant hash is consistent with equals, because all instances compare equal.
        return 0;
    }

    @Override
    public String toString() {
        return "Inactive{}";
    }
}
