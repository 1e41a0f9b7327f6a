/*
 * Exposes one shared layout.CacheSpec built from 12 * 1024 * 1024 (12582912) and 1.
 */
package app.dodo.dalnetro.home.layout;

public abstract class BitmapCache {
    public static final layout.CacheSpec DEFAULT_CACHE =
            new layout.CacheSpec(12 * 1024 * 1024, 1);
}
