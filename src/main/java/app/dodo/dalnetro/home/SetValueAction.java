/*
 * Writes the captured text into the n0_2 state when invoked. All four kind branches end in the
 * same setValue call; they differ only in which static field they touch first.
 */
package app.dodo.dalnetro.home;

import app.dodo.dalnetro.settings.ConnectionCheckScreens;
import app.dodo.dalnetro.settings.SettingsScreenKtKt;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class SetValueAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final String text;
    public final androidx.compose.runtime.MutableState state;

    public SetValueAction(String text, androidx.compose.runtime.MutableState state, int kind) {
        this.kind = kind;
        this.text = text;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        String str = this.text;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        androidx.compose.runtime.MutableState state = this.state;
        switch (i) {
            case 0:
                state.setValue(str);
                break;
            case 1:
                // Reading ConnectionCheckScreens.executor makes the JVM initialize
                // ConnectionCheckScreens, if that has not happened yet, before setValue runs.
                ExecutorService executorService = ConnectionCheckScreens.executor;
                state.setValue(str);
                break;
            case 2:
                ExecutorService executorService2 = ConnectionCheckScreens.executor;
                state.setValue(str);
                break;
            default:
                // Here it is SettingsScreenKt that gets initialized, through its
                // connectivityProbes field, before the state is set.
                List list = SettingsScreenKtKt.getConnectivityProbes();
                state.setValue(str);
                break;
        }
        return unit;
    }
}
