/*
 * Opens a named geo-data file through DodoGeoDataStore helpers. Kind 0 reads from the app's
 * assets, with the source as a Context; any other kind reads from a directory, with the source as
 * a File.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Dispatch adapter for geo-store asset sources. */
public final class AssetSourceAdapter implements DodoGeoDataStore.AssetSource {
    public final int kind;
    public final Object source;

    public AssetSourceAdapter(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override public final InputStream open(String name) throws IOException {
        // The source must match the type its kind expects, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                return DodoGeoDataStore.openAsset((Context) source, name);
            default:
                return DodoGeoDataStore.Store.openDataFile((File) source, name);
        }
    }
}
