/*
 * Holds the resume state for HomeComponents.loadMediaResult: each resume stores the incoming
 * result, marks label and re-enters that method with this object.
 */
package app.dodo.dalnetro.home;

import app.context.Continuation;
import coroutines.ContinuationImpl;

/** Suspension state of HomeComponents.loadMediaResult. */
public final class SuspendResultContinuation extends ContinuationImpl {
    int label;
    Object result;
    Object savedState;

    public SuspendResultContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // ORing in Integer.MIN_VALUE sets only the top bit and keeps the lower bits, so label 2
        // becomes 0x80000002.
        this.label |= Integer.MIN_VALUE;
        return HomeComponents.loadMediaResult(null, null, null, this);
    }
}
