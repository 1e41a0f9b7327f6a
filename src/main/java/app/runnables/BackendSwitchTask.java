package app.runnables;

import android.content.Context;

import app.functional.ResultCallback;
import vpn.control.VpnToggle;

/**
 * Kind 15: the requested backend is already starting; waits (up to about 8 s) for it to come up,
 * marks it enabled and answers the command.
 */
public final class BackendSwitchTask implements Runnable {
    public final Context context;
    public final String backend;
    public final ResultCallback callback;
    public final int kind;

    public BackendSwitchTask(Context context, String backend, ResultCallback callback, int kind) {
        this.context = context;
        this.backend = backend;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        boolean up = VpnToggle.awaitBackend(context, backend);
        if (up) {
            VpnToggle.markVpnEnabled(context, backend);
        }
        callback.onResult(up);
    }
}
