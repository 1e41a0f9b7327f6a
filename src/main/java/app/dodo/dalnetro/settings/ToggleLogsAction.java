/*
 * When a is invoked, queues a LogsToggleTask holding toggle and error on
 * NotificationsScreenKt.executor, so the toggle work runs through that executor.
 */
package app.dodo.dalnetro.settings;

import actions2.RemoteNotificationManager;

public final class ToggleLogsAction implements c3.a_2 {
    public final int id;
    public final RemoteNotificationManager toggle;
    public final androidx.compose.runtime.l0_2 error;

    public ToggleLogsAction(RemoteNotificationManager toggle2, androidx.compose.runtime.l0_2 error2, int id2) {
        this.id = id2;
        this.toggle = toggle2;
        this.error = error2;
    }

    @Override
    public final Object a() {
        // The mapping is inverted: a nonzero id hands the task 0, and id 0 hands it 1.
        if (id != 0) {
            NotificationsScreenKt.executor.execute(new LogsToggleTask(toggle, error, 0));
        } else {
            NotificationsScreenKt.executor.execute(new LogsToggleTask(toggle, error, 1));
        }
        return R2.p_2.a;
    }
}
