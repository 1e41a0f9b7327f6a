/*
 * Exposes one shared layout.CacheSpec built from 12 * 1024 * 1024 (12582912) and 1.
 */
package app.dodo.dalnetro.home.layout;

public abstract class BitmapCache {
    // The layout's pictures by file path (app.layout.BitmapCache, the first commit's layout.CacheSpec)
    public static final app.layout.BitmapCache cache =
            new app.layout.BitmapCache(12 * 1024 * 1024, 1);
}
