/*
 * Works in two steps. A mode-0 instance, when invoked, posts a new mode-1 instance carrying the
 * same file and content through BlockManager.post. That mode-1 instance, when invoked, has the
 * content settings store fetch content.id's content now (schedule with no delay). Both return Unit.
 */
package app.dodo.dalnetro.settings;

import app.layout.AppEndpoint;
import app.layout.BlockManager;
import subscriptions.NetworkSwitchManager;

public final class ExportStringAction implements kotlin.jvm.functions.Function0<Object>, Runnable {
    public final int mode;
    public final NetworkSwitchManager file;
    public final AppEndpoint content;

    public ExportStringAction(BlockManager blockManager, NetworkSwitchManager file, AppEndpoint content) {
        this.mode = 0;
        this.file = file;
        this.content = content;
    }

    public ExportStringAction(NetworkSwitchManager file, AppEndpoint content) {
        this.mode = 1;
        this.file = file;
        this.content = content;
    }

    @Override
    public final void run() {
        invoke();
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                BlockManager.post(new ExportStringAction(this.file, this.content));
                break;
            default:
                // content.id is read when the mode-1 instance runs, not when it was posted.
                String id = this.content.id;
                this.file.schedule(id, 0L);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
