/*
 * When invoked, writes a fixed value into a single state holder, with the value chosen by mode.
 * Modes 0, 2, 3 and 6 write null; 1, 5 and any value outside 0 to 7 write false; 4 and 7 write
 * true. It reads no other state and always returns Unit, so one instance can be invoked
 * repeatedly with the same effect.
 */
package app.dodo.dalnetro.settings;

import java.util.concurrent.ExecutorService;

public final class StateResetAction implements kotlin.jvm.functions.Function0 {

    public final int mode;
    public final androidx.compose.runtime.MutableState stateHolder;

    public StateResetAction(androidx.compose.runtime.MutableState stateHolder, int mode) {
        this.mode = mode;
        this.stateHolder = stateHolder;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        androidx.compose.runtime.MutableState stateHolder = this.stateHolder;
        // Several modes share a value: for example, modes 3 and 6 both write null, and mode 12
        // falls to the default and writes false.
        switch (mode) {
            case 0:
                ExecutorService executorService = NotificationsScreenKt.executor;
                stateHolder.setValue(null);
                break;
            case 1:
                ExecutorService executorService2 = NotificationsScreenKt.executor;
                stateHolder.setValue(Boolean.FALSE);
                break;
            case 2:
                ExecutorService executorService3 = NotificationsScreenKt.executor;
                stateHolder.setValue(null);
                break;
            case 3:
                stateHolder.setValue(null);
                break;
            case 4:
                stateHolder.setValue(Boolean.TRUE);
                break;
            case 5:
                stateHolder.setValue(Boolean.FALSE);
                break;
            case 6:
                stateHolder.setValue(null);
                break;
            case 7:
                stateHolder.setValue(Boolean.TRUE);
                break;
            default:
                stateHolder.setValue(Boolean.FALSE);
                break;
        }
        return unit;
    }
}
