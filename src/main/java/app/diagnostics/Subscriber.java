/*
 * Holds a subscription key with notified and cancelled flags and a ValueSlot; equality and hashing
 * use only the key.
 */
package app.diagnostics;

import slots.ValueSlot;

public final class Subscriber {
    public final Object key;
    public boolean notified;
    public boolean cancelled;
    public ValueSlot value;

    public Subscriber(Object key) {
        this.key = key;
        this.value = new ValueSlot(5);
    }

    /**
     * Equal keys make Subscribers equal whatever their flags or value, and a null key makes this
     * throw.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return key.equals(((Subscriber) obj).key);
    }

    public int hashCode() {
        return key.hashCode();
    }
}
