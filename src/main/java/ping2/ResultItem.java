/*
 * Queue item carrying a FailureResult that ProbeLoop expands into index items.
 */
package ping2;

import results.FailureResult;

public final class ResultItem extends QueueItem {
    public final FailureResult result;

    public ResultItem(FailureResult failureResult) {
        this.result = failureResult;
    }
}
