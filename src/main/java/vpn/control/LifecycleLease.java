/*
 * Immutable pair of owner id and generation used as a value key. Two leases are equal only when
 * both numbers match, and hashCode combines the same two fields, so leases work in equality checks
 * and hashed collections.
 */
package vpn.control;

public final class LifecycleLease {
    public final long ownerId;
    public final long generation;

    public LifecycleLease(long ownerId, long generation) {
        this.ownerId = ownerId;
        this.generation = generation;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LifecycleLease)) {
            return false;
        }
        LifecycleLease lifecycleLease = (LifecycleLease) other;
        if (this.ownerId != lifecycleLease.ownerId) {
            return false;
        }
        return this.generation == lifecycleLease.generation;
    }

    @Override
    public final int hashCode() {
        // For example, ownerId 1 and generation 2 hash to 1*31 + 2 = 33.
        return (Long.hashCode(this.ownerId) * 31) + Long.hashCode(this.generation);
    }

    @Override
    public final String toString() {
        return "LifecycleLease(ownerId=" + this.ownerId + ", generation=" + this.generation + ")";
    }
}
