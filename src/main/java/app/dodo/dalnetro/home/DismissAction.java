/*
 * A zero-argument callback that first sets the stored visibility state to false and then calls
 * onDismiss. Kinds 0 and 1 write Boolean.FALSE into visibleState directly, while kind 2 and above
 * go through HomeComponents.setFlag.
 */
package app.dodo.dalnetro.home;

import functions.Clock;
import java.time.format.DateTimeFormatter;
import lang.Unit;

public final class DismissAction implements Clock {
    public final int kind;

    public final androidx.compose.runtime.n0_2 visibleState;
    public final Clock onDismiss;

    public DismissAction(Clock onDismiss, androidx.compose.runtime.n0_2 visibleState, int kind) {
        this.kind = kind;
        this.visibleState = visibleState;
        this.onDismiss = onDismiss;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                DateTimeFormatter format = JsonCodec.dateFormat;
                // Because the state is cleared before onDismiss runs, the callback already sees it
                // hidden and can set it again without that change being overwritten.
                this.visibleState.setValue(Boolean.FALSE);
                this.onDismiss.invoke();
                return Unit.INSTANCE;
            case 1:
                DateTimeFormatter format1 = JsonCodec.dateFormat;
                this.visibleState.setValue(Boolean.FALSE);
                this.onDismiss.invoke();
                return Unit.INSTANCE;
            case 2:
                HomeComponents.setFlag(this.visibleState, false);
                this.onDismiss.invoke();
                return Unit.INSTANCE;
            default:
                HomeComponents.setFlag(this.visibleState, false);
                this.onDismiss.invoke();
                return Unit.INSTANCE;
        }
    }
}
