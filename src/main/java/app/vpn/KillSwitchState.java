/*
 * Tunnel state that holds an unmodifiable copy of a set of allowed entries, plus two Boolean
 * fields that are both fixed to FALSE. Equality, hashing and the text form use only the set, so
 * two states built from sets with the same entries are equal.
 */
package app.vpn;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import tunnel.TunnelState;

public final class KillSwitchState extends TunnelState {
    public final Set allowedIps;

    public final Boolean active;

    public final Boolean activeCopy;

    public KillSwitchState(Set allowedIps) {
        super();

        // Both flags always hold the same FALSE instance, and neither takes part in equals or
        // hashCode.
        this.active = Boolean.FALSE;
        this.activeCopy = this.active;

        // Copy the set, rejecting null entries.
        final HashSet copy = new HashSet(allowedIps.size());
        // requireNonNull throws NullPointerException at the first null entry, so construction
        // fails. A null set already fails earlier, at size().
        for (Object ip : allowedIps) {
            Objects.requireNonNull(ip);
            copy.add(ip);
        }
        // Wrapping the private copy means later changes to the caller's set are not seen here, and
        // the stored set cannot be modified.
        this.allowedIps = Collections.unmodifiableSet(copy);
    }

    @Override
    public boolean equals(Object object) {
        final boolean ret;
        
        if (this == object) {
            ret = true;
        } else if (object != null) {
            if (KillSwitchState.class == object.getClass()) {
                final KillSwitchState ks = (KillSwitchState) object;

                if (Objects.equals(this.allowedIps, ks.allowedIps)) {
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Objects.hash over a one-element array yields 31 + allowedIps.hashCode().
        return Objects.hash(new Object[] {this.allowedIps});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb = sb.append("KillSwitch{allowedIps=");

        {
            Set set = this.allowedIps;
            if (set != null) {
                sb = sb.append(set);
            } else {
                sb = sb.append("null");
            }
        }
        sb = sb.append("}");

        return sb.toString();
    }
}
