/*
 * Result variant that wraps the KeyMatchResult describing why a match was refused.
 */
package app.layout;

public final class RefusedResult extends DataParsers {
    public final KeyMatchResult failure;

    public RefusedResult(KeyMatchResult failure) {
        this.failure = failure;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RefusedResult refusedResult)) {
            return false;
        }
        // Compares the wrapped failures by reference, so two results are equal only when they hold
        // the same failure object.
        return failure == refusedResult.failure;
    }

    @Override
    public final int hashCode() {
        return failure.hashCode();
    }

    @Override
    public final String toString() {
        return "Refused(failure=" + failure + ")";
    }
}
