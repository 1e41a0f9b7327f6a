/*
 * Writes an entry under a label into a CacheStore through CacheStore.putEntry, either directly or
 * after a hop through BlockManager.runOnExecutor.
 */
package app.dodo.dalnetro.home;

import app.layout.BlockManager;
import app.layout.CacheStore;

public final class TimedActionRunner implements kotlin.jvm.functions.Function0<Object> {
    public final int switchId;
    public final CacheStore store;
    public final String label;

    /**
     * This constructor always yields switchId 1, so a() only schedules a new runner and writes
     * nothing itself.
     */
    public TimedActionRunner(BlockManager blockManager, CacheStore cacheStore, String str) {
        this.switchId = 1;
        this.store = cacheStore;
        this.label = str;
    }

    @Override
    public final Object invoke() {
        int i = this.switchId;
        CacheStore cacheStore = this.store;
        String str = this.label;
        switch (i) {
            case 0:
                // Variant 0 passes 6 as the last argument and variant 2 passes 4; both write 0L
                // for the same label.
                cacheStore.putEntry(str, 0L, false);
                break;
            case 1:
                // Re-posts itself with the variant that applies the entry
                BlockManager.runOnExecutor(new TimedActionRunner(cacheStore, str, 2));
                break;
            default:
                cacheStore.putEntry(str, 0L, false);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }

    public TimedActionRunner(CacheStore cacheStore, String str, int i) {
        this.switchId = i;
        this.store = cacheStore;
        this.label = str;
    }
}
