/*
 * Works in two steps. A mode-0 instance, when invoked, posts a new mode-1 instance carrying the
 * same file and content through BlockManager.post. That mode-1 instance, when invoked, calls
 * CacheStore.open with the file and content.id. Both return R2.p_2.a.
 */
package app.dodo.dalnetro.settings;

import app.layout.AppEndpoint;
import app.layout.BlockManager;
import app.layout.CacheStore;

public final class ExportStringAction implements c3.a_2 {
    public final int mode;
    public final CacheStore file;
    public final AppEndpoint content;

    public ExportStringAction(BlockManager blockManager, CacheStore file, AppEndpoint content) {
        this.mode = 0;
        this.file = file;
        this.content = content;
    }

    public ExportStringAction(CacheStore file, AppEndpoint content) {
        this.mode = 1;
        this.file = file;
        this.content = content;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                BlockManager.post(new ExportStringAction(this.file, this.content));
                break;
            default:
                // content.id is read when the mode-1 instance runs, not when it was posted.
                String id = this.content.id;
                CacheStore.open(this.file, id, 0L, 4);
                break;
        }
        return R2.p_2.a;
    }
}
