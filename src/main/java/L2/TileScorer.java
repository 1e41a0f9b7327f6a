/*
 * Abstract strategy that scores a GeoDataManager, and gives its bounds, relative to a target
 * manager.
 */
package L2;

import K2.GeoDataManager;

import android.graphics.Rect;

public abstract class TileScorer {
    public abstract float score(GeoDataManager table, GeoDataManager target);

    public abstract Rect bounds(GeoDataManager table, GeoDataManager target);
}
