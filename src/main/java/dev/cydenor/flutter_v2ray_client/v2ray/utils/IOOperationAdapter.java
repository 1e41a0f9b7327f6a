/*
 * Wraps one of six Store operations, chosen by kind, behind IOOperation.run so callers can invoke
 * it on the bound store through one common method and receive its result as an Object.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import java.io.IOException;

public final class IOOperationAdapter implements DodoGeoDataStore.IOOperation {
    public final int kind;
    public final DodoGeoDataStore.Store store;

    public IOOperationAdapter(DodoGeoDataStore.Store store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    @Override public final Object run() throws IOException {
        switch (kind) {
            case 0:
                return DodoGeoDataStore.Store.statusOf(store);
            case 1:
                return DodoGeoDataStore.Store.bundledDirectoryOf(store);
            case 2:
                return DodoGeoDataStore.Store.resolveForCoreOf(store);
            case 3:
                return DodoGeoDataStore.Store.ensureBundledOf(store);
            case 4:
                return DodoGeoDataStore.Store.clearUnleasedOf(store);
            // Any kind outside 0 to 4 runs the rollback operation, so both 5 and -1 roll back.
            default:
                return DodoGeoDataStore.Store.rollbackOf(store);
        }
    }
}
