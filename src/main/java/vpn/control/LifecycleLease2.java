/*
 * Identifies one service session by owner id and generation. Two leases are equal only when both
 * numbers match, which lets tasks compare the lease they captured with the service's current one.
 */
package vpn.control;

public final class LifecycleLease2 {
    public final long ownerId;
    public final long generation;

    public LifecycleLease2(long ownerId, long generation) {
        this.ownerId = ownerId;
        this.generation = generation;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof LifecycleLease2) {
            LifecycleLease2 lifecycleLease2 = (LifecycleLease2) other;
            return this.ownerId == lifecycleLease2.ownerId && this.generation == lifecycleLease2.generation;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares, so equal leases hash alike. For
        // example, ownerId 1 and generation 2 give 1 * 31 + 2 = 33.
        return Long.hashCode(this.generation) + (Long.hashCode(this.ownerId) * 31);
    }

    @Override
    public final String toString() {
        return "LifecycleLease(ownerId=" + this.ownerId + ", generation=" + this.generation + ")";
    }
}
