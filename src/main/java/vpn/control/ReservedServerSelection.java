/*
 * Immutable value of a generation with reconnect and intent-ownership flags. Two selections are
 * equal only when the generation and both flags match, and hashCode is built from the same three
 * fields.
 */
package vpn.control;

public final class ReservedServerSelection {
    public final long generation;
    public final boolean ownsIntent;
    public final boolean shouldReconnect;

    /**
     * The constructor takes shouldReconnect before ownsIntent, the reverse of the field order, so
     * positional calls must follow this parameter list.
     */
    public ReservedServerSelection(long generation, boolean shouldReconnect, boolean ownsIntent) {
        this.generation = generation;
        this.shouldReconnect = shouldReconnect;
        this.ownsIntent = ownsIntent;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReservedServerSelection)) {
            return false;
        }
        ReservedServerSelection reservedServerSelection = (ReservedServerSelection) other;
        if (this.generation != reservedServerSelection.generation) {
            return false;
        }
        if (this.shouldReconnect != reservedServerSelection.shouldReconnect) {
            return false;
        }
        return this.ownsIntent == reservedServerSelection.ownsIntent;
    }

    @Override
    public final int hashCode() {
        // Example: generation 0 with both flags false gives (0*31 + 1237)*31 + 1237 = 39584, since
        // Boolean.hashCode(false) is 1237.
        return (((Long.hashCode(this.generation) * 31) + Boolean.hashCode(this.shouldReconnect)) * 31) + Boolean.hashCode(this.ownsIntent);
    }

    @Override
    public final String toString() {
        return "ReservedServerSelection(generation=" + this.generation + ", shouldReconnect=" + this.shouldReconnect + ", ownsIntent=" + this.ownsIntent + ")";
    }
}
