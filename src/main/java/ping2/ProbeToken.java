/*
 * Tracks issued session ids and which one, if any, holds the claim; both checks run under the
 * instance lock.
 */
package ping2;

public final class ProbeToken {
    public long issuedCount;
    public long latestSession;
    public Long releasingSession;

    public final synchronized boolean isUnclaimed(long j) {
        // True only for a positive id that is the latest issued and still unclaimed, so an older
        // id or 0 fails.
        return j > 0 && j == this.latestSession && this.releasingSession == null;
    }

    public final synchronized boolean isClaimedBy(long j) {
        boolean z;
        z = false;
        if (j > 0) {
            on: {
                Long l = this.releasingSession;
                if (l != null && l.longValue() == j) {
                    z = true;
                    break on;
                }
            }
        }
        return z;
    }
}
