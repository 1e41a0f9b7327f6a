/*
 * Runs a wrapped no-argument action, then returns a fixed result chosen by classId, so one action
 * can serve callers that expect a Boolean or a Unit.
 */
package app.dodo.dalnetro.home;

public final class DelegatingAction implements kotlin.jvm.functions.Function0 {
    // Cases 0 and 1 report TRUE after the action, the others Unit
    public final int classId;
    public final kotlin.jvm.functions.Function0 action;

    public DelegatingAction(kotlin.jvm.functions.Function0 function0, int i) {
        this.classId = i;
        this.action = function0;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                this.action.invoke();
                return Boolean.TRUE;
            case 1:
                this.action.invoke();
                return Boolean.TRUE;
            case 2:
                this.action.invoke();
                return kotlin.Unit.INSTANCE;
            // Any classId other than 0, 1 or 2, including negative values, lands here and returns
            // Unit.
            default:
                this.action.invoke();
                return kotlin.Unit.INSTANCE;
        }
    }
}
