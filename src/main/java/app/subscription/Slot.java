/*
 * Mutable holder of a value, a counter and a flag, all public and unsynchronized.
 */
package app.subscription;

public final class Slot {
    public Object value;
    public int count;
    public boolean flagged;
}
