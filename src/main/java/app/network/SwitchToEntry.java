/*
 * Immutable state naming a SwitchEntry to switch to and whether to notify, compared by value on
 * both fields.
 */
package app.network;

import app.geo.install.ComposeUtils;

public final class SwitchToEntry extends ComposeUtils {
    public final SwitchEntry entry;
    public final boolean notify;

    public SwitchToEntry(SwitchEntry switchEntry, boolean z) {
        this.entry = switchEntry;
        this.notify = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SwitchToEntry)) {
            return false;
        }
        SwitchToEntry state = (SwitchToEntry) obj;
        return this.entry.equals(state.entry) && this.notify == state.notify;
    }

    @Override
    public final int hashCode() {
        // With an entry hash of 2 and notify true, this gives 2 * 31 + Boolean.hashCode(true) = 62
        // + 1231 = 1293.
        int hashCode = this.entry.hashCode() * 31;
        return Boolean.hashCode(this.notify) + hashCode;
    }

    @Override
    public final String toString() {
        return "SwitchTo(entry=" + this.entry + ", notify=" + this.notify + ")";
    }
}
