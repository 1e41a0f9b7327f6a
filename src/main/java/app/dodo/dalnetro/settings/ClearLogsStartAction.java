/*
 * Starts background work for the confirm row built by ClearLogsDialogComposable. a sets logsActive
 * to FALSE and enabled to TRUE, then submits a SettingsTask to SharedExecutors.executor carrying
 * manager, apps, showDate, filters, enabled, dnsQueryEnabled and action.
 */
package app.dodo.dalnetro.settings;

import app.diagnostics.DiagnosticLogger;
import app.diagnostics.SharedExecutors;

import java.util.concurrent.ExecutorService;

public final class ClearLogsStartAction implements c3.a_2 {
    public final androidx.compose.runtime.n0_2 logsActive;
    public final androidx.compose.runtime.n0_2 enabled;
    public final androidx.compose.foundation.layout.D_2 manager;
    public final DiagnosticLogger apps;
    public final c3.c_2 showDate;
    public final String filters;
    public final androidx.compose.runtime.n0_2 dnsQueryEnabled;
    public final androidx.compose.runtime.n0_2 action;

    public ClearLogsStartAction(DiagnosticLogger apps2, androidx.compose.foundation.layout.D_2 manager2, androidx.compose.runtime.n0_2 logsActive2, androidx.compose.runtime.n0_2 enabled2, androidx.compose.runtime.n0_2 dnsQueryEnabled2, androidx.compose.runtime.n0_2 action2, c3.c_2 showDate2, String filters2) {
        this.logsActive = logsActive2;
        this.enabled = enabled2;
        this.manager = manager2;
        this.apps = apps2;
        this.showDate = showDate2;
        this.filters = filters2;
        this.dnsQueryEnabled = dnsQueryEnabled2;
        this.action = action2;
    }

    @Override
    public final Object a() {
        ExecutorService executor = NotificationsScreenKt.executor;
        Boolean ready = Boolean.FALSE;
        // Both flags are written before the task is submitted, so the task never runs before them;
        // logsActive itself is not given to the task.
        this.logsActive.setValue(ready);
        Boolean loading = Boolean.TRUE;
        androidx.compose.runtime.n0_2 enabled2 = this.enabled;
        enabled2.setValue(loading);
        // The enabled object just set to TRUE is the same one the task receives.
        SharedExecutors.executor.execute(new SettingsTask(this.manager, this.apps, this.showDate, this.filters, enabled2, this.dnsQueryEnabled, this.action));
        return R2.p_2.a;
    }
}
