/*
 * Holds the sorted set of entries found over a limit; an empty set means nothing exceeded it.
 * Equality and hash follow the set, so reports with the same members are equal whatever order they
 * were added in.
 */
package app.dodo.dalnetro.geo;

import java.util.TreeSet;

public final class OverLimitReport {
    public final TreeSet overLimit;

    public OverLimitReport(TreeSet overLimit) {
        this.overLimit = overLimit;
    }

    public final boolean isEmpty() {
        return overLimit.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OverLimitReport)) return false;
        OverLimitReport report = (OverLimitReport) other;
        return this.overLimit.equals(report.overLimit);
    }

    @Override
    public int hashCode() {
        return this.overLimit.hashCode();
    }

    @Override
    public String toString() {
        return "Report(overLimit=" + this.overLimit + ")";
    }
}
