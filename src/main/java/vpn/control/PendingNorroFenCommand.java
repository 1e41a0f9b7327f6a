/*
 * Immutable value holding a desired running flag, a generation, a backend name, a restart flag and
 * an AmneziaWgPhase, with value equality over all five fields. Backend may be null and is compared
 * and hashed null-safely. Phase is hashed without a null check, so hashCode requires a non-null
 * phase.
 */
package vpn.control;

public final class PendingNorroFenCommand {
    public final String backend;
    public final boolean desiredRunning;
    public final long generation;
    public final AmneziaWgPhase phase;
    public final boolean requiresRestart;

    public PendingNorroFenCommand(boolean desiredRunning, long j, String str, boolean requiresRestart, AmneziaWgPhase phase) {
        this.desiredRunning = desiredRunning;
        this.generation = j;
        this.backend = str;
        this.requiresRestart = requiresRestart;
        this.phase = phase;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingNorroFenCommand)) {
            return false;
        }
        PendingNorroFenCommand pendingNorroFenCommand = (PendingNorroFenCommand) other;
        if (this.desiredRunning != pendingNorroFenCommand.desiredRunning) {
            return false;
        }
        if (this.generation != pendingNorroFenCommand.generation) {
            return false;
        }
        // areEqual treats two null backends as equal, which matches the zero hash used for a null
        // backend.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.backend, pendingNorroFenCommand.backend) || this.requiresRestart != pendingNorroFenCommand.requiresRestart) {
            return false;
        }
        return this.phase == pendingNorroFenCommand.phase;
    }

    @Override
    public final int hashCode() {
        // The running flag, generation and backend are folded in by multiplying by 31 before each
        // addition; the restart flag and then the phase hash are added last in the next line.
        int iHashCode = ((((Boolean.hashCode(this.desiredRunning) * 31) + Long.hashCode(this.generation)) * 31) + (this.backend == null ? 0 : this.backend.hashCode())) * 31;
        return this.phase.hashCode() + (Boolean.hashCode(this.requiresRestart) + iHashCode) * 31;
    }

    @Override
    public final String toString() {
        return "PendingNorroFenCommand(desiredRunning=" + this.desiredRunning + ", generation=" + this.generation + ", backend=" + this.backend + ", requiresRestart=" + this.requiresRestart + ", phase=" + this.phase + ")";
    }
}
