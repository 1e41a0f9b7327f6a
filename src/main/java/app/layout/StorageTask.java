/*
 * Runnable that does one of two LogoCache jobs chosen by kind: kind 0 saves the cache index, and
 * any other kind resets the cache in memory and on disk.
 */
package app.layout;

import java.io.File;

public final class StorageTask implements Runnable {
    public final int kind;
    public final LogoCache store;

    public StorageTask(LogoCache logoCache, int i) {
        kind = i;
        store = logoCache;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                store.saveIndex();
                break;
            default:
                LogoCache logoCache = store;
                // The in-memory state is reset first: pending callbacks and failure times are
                // cleared, an empty CacheIndex is installed and the cache is marked initialized;
                // only then are files deleted.
                logoCache.generation++;
                logoCache.pendingCallbacks.clear();
                logoCache.failedAt.clear();
                logoCache.index = new CacheIndex();
                logoCache.initialized = true;
                File cacheDir = logoCache.cacheDir();
                // cacheDir() may return null, and then only the in-memory reset happens.
                if (cacheDir != null) {
                    kotlin.io.FilesKt.deleteRecursively(cacheDir);
                    break;
                }
                break;
        }
    }
}
