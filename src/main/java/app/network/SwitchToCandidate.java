/*
 * Query asking to switch to a NetworkCandidate, optionally with notification. Two queries are
 * equal when candidate and notify both match.
 */
package app.network;

public final class SwitchToCandidate extends Query {
    public final NetworkCandidate candidate;
    public final boolean notify;

    public SwitchToCandidate(NetworkCandidate networkCandidate, boolean z) {
        this.candidate = networkCandidate;
        this.notify = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SwitchToCandidate)) {
            return false;
        }
        SwitchToCandidate query = (SwitchToCandidate) obj;
        return this.candidate.equals(query.candidate) && this.notify == query.notify;
    }

    @Override
    public final int hashCode() {
        // Equal queries hash alike: with a candidate hash of 0 and notify false, the result is 0 +
        // 1237 = 1237.
        int hashCode = this.candidate.hashCode() * 31;
        return Boolean.hashCode(this.notify) + hashCode;
    }

    @Override
    public final String toString() {
        return "SwitchTo(candidate=" + this.candidate + ", notify=" + this.notify + ")";
    }
}
