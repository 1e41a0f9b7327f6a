/*
 * Immutable value holding received and sent byte counts, a last-handshake number and a label.
 * Equality compares all four fields, hashing folds them together, and toString gives a bracketed,
 * labelled form.
 */
package app.vpn;

import java.util.Objects;

import model.KeyedValue;

public final class TrafficStats2 extends KeyedValue {
    public final long txBytes;

    public final long rxBytes;

    public final long lastHandshake;

    /**
     * Arguments come in the order rx, tx, handshake, label, which hashCode and toString also
     * follow. Note that txBytes is declared before rxBytes but is passed second.
     */
    public TrafficStats2(long rxBytes, long txBytes, long lastHandshake, String label) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.lastHandshake = lastHandshake;
        this.label = label;
    }

    public final String label;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TrafficStats2) {
            final TrafficStats2 t = (TrafficStats2) obj;

            // Requires a TrafficStats2 with all four fields equal. A null label matches only
            // another null label.
            if (this.rxBytes == t.rxBytes) {
                if (this.txBytes == t.txBytes) {
                    if (this.lastHandshake == t.lastHandshake) {
                        if (Objects.equals(this.label, t.label)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds rx, tx, handshake and label in that order with multiplier 31. For rx 1, tx 2,
        // handshake 0 and a null label: ((1*31 + 2)*31 + 0)*31 + 0 = 31713.
        return Objects.hashCode(this.label) +
                ((Long.hashCode(this.lastHandshake) +
                ((Long.hashCode(this.txBytes) + (Long.hashCode(this.rxBytes) * 31)) * 31)) * 31);
    }

    // Record-style output: ClassName[q=..., r=..., s=..., t=...]
    @Override
    public String toString() {
        // Values follow constructor order, so q is rx, r is tx, s is the handshake and t is the
        // label. They must stay aligned with the label string below.
        final Object[] values = {
                Long.valueOf(this.rxBytes),
                Long.valueOf(this.txBytes),
                Long.valueOf(this.lastHandshake),
                this.label
        };
        final String names = "q;r;s;t";
        final String[] parts;
        if (names.length() == 0) {
            parts = new String[0];
        } else {
            parts = names.split(";");
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(TrafficStats2.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != parts.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
