/*
 * Immutable snapshot of the VPN's running and transition flags, the current phase with its
 * generation, and the backend and server names. Equality and hashing cover all six fields. The
 * phase, backend and server name may be null and are compared null-safely.
 */
package vpn.control;

public final class NorroFenState {
    public final boolean running;
    public final boolean transitioning;
    public final RalsaVoPhase transition;
    public final long transitionGeneration;
    public final String backend;
    public final String serverName;

    public NorroFenState(boolean running, boolean transitioning, RalsaVoPhase transition, long transitionGeneration, String backend, String serverName) {
        this.running = running;
        this.transitioning = transitioning;
        this.transition = transition;
        this.transitionGeneration = transitionGeneration;
        this.backend = backend;
        this.serverName = serverName;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NorroFenState)) {
            return false;
        }
        NorroFenState norroFenState = (NorroFenState) other;
        // The phase is an enum, so comparing by reference is enough; the cheap primitive and enum
        // checks run before the string comparisons.
        if (this.running != norroFenState.running || this.transitioning != norroFenState.transitioning || this.transition != norroFenState.transition || this.transitionGeneration != norroFenState.transitionGeneration) {
            return false;
        }
        // Intrinsics.areEqual treats two nulls as equal and a null against a non-null as unequal.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.backend, norroFenState.backend)) {
            return false;
        }
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.serverName, norroFenState.serverName)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int runningHash = Boolean.hashCode(this.running) * 31;
        int transitioningHash = Boolean.hashCode(this.transitioning);
        RalsaVoPhase ralsaVoPhase = this.transition;
        // Folds the fields in declaration order with multiplier 31, and a null counts as 0. For
        // example, running true (1231) and transitioning false (1237) start the sum at 1231 * 31 +
        // 1237 = 39398.
        return (((((transitioningHash + runningHash) * 31 + (ralsaVoPhase == null ? 0 : ralsaVoPhase.hashCode())) * 31 + Long.hashCode(this.transitionGeneration)) * 31 + (this.backend == null ? 0 : this.backend.hashCode())) * 31) + (this.serverName == null ? 0 : this.serverName.hashCode());
    }

    @Override
    public final String toString() {
        return "NorroFenState(running=" + this.running + ", transitioning=" + this.transitioning + ", transition=" + this.transition + ", transitionGeneration=" + this.transitionGeneration + ", backend=" + this.backend + ", serverName=" + this.serverName + ")";
    }
}
