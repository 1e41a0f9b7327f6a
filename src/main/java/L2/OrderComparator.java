/*
 * Sorts objects in one of two modes, and the constructor that ran fixes the mode. Mode 0 ranks
 * GeoDataManager values by a TileScorer score against one fixed target manager, highest first.
 * Mode 1 ranks ServerItem values by an order number from a ServerOrderFunction. It sends to the
 * end any item that a MainActivityCallback flags, or whose number is null or not positive. The
 * source and target fields are typed Object and compare casts them back by mode, so each
 * constructor must store the pair its mode expects.
 */
package L2;

import C1.ComposeUtils;

import K2.GeoDataManager;

import app.dodo.dalnetro.MainActivityCallback;
import app.dodo.dalnetro.ServerOrderFunction;
import app.dodo.dalnetro.home.ServerItem;

import java.util.Comparator;

public final class OrderComparator implements Comparator {
    /**
     * Set only to 0 or 1 by the constructors; compare treats 0 as geo scoring and every other
     * value as server ordering.
     */
    public final int mode;
    public final Object source;
    public final Object target;

    /**
     * Mode 1 constructor: target flags the servers to push last, and source maps a server to its
     * order number.
     */
    public OrderComparator(MainActivityCallback target, ServerOrderFunction source) {
        this.mode = 1;
        this.target = target;
        this.source = source;
    }

    @Override
    public final int compare(Object left, Object right) {
        int leftOrder;
        int rightOrder;
        switch (mode) {
            case 0: {
                GeoDataManager leftManager = (GeoDataManager) left;
                GeoDataManager rightManager = (GeoDataManager) right;
                TileScorer scorer = (TileScorer) source;
                GeoDataManager target = (GeoDataManager) this.target;
                // Higher scores sort first.
                float leftScore = scorer.score(leftManager, target);
                // The arguments to Float.compare are swapped. With left 0.8 and right 0.3, the
                // call is compare(0.3, 0.8), which returns -1, so left goes first. Each comparison
                // scores both sides again, with no caching.
                return Float.compare(scorer.score(rightManager, target), leftScore);
            }
            default: {
                ServerOrderFunction source = (ServerOrderFunction) this.source;
                ServerItem leftServer = (ServerItem) left;
                MainActivityCallback target = (MainActivityCallback) this.target;
                // Servers flagged by the callback, or without a positive order, sort last.
                Integer leftPositive = null;
                if (((Boolean) target.invoke(leftServer)).booleanValue()) {
                    // Integer.MAX_VALUE serves as the "last" rank, so a real order of
                    // Integer.MAX_VALUE ties with flagged servers.
                    leftOrder = Integer.MAX_VALUE;
                } else {
                    // The order function is called only when the callback returned false for this
                    // server.
                    Integer leftRaw = (Integer) source.invoke(leftServer);
                    leftOrder = Integer.MAX_VALUE;
                    if (leftRaw != null) {
                        // Zero and negative values are treated like null. A raw 0 leaves leftOrder
                        // at MAX_VALUE, while a raw 3 makes it 3.
                        if (leftRaw.intValue() > 0) {
                            leftPositive = leftRaw;
                        }
                        if (leftPositive != null) {
                            leftOrder = leftPositive.intValue();
                        }
                    }
                }
                ServerItem rightServer = (ServerItem) right;
                boolean rightDisabled = ((Boolean) target.invoke(rightServer)).booleanValue();
                Integer rightPositive = null;
                if (rightDisabled) {
                    rightOrder = Integer.MAX_VALUE;
                } else {
                    Integer rightRaw = (Integer) source.invoke(rightServer);
                    rightOrder = Integer.MAX_VALUE;
                    if (rightRaw != null) {
                        if (rightRaw.intValue() > 0) {
                            rightPositive = rightRaw;
                        }
                        if (rightPositive != null) {
                            rightOrder = rightPositive.intValue();
                        }
                    }
                }
                // Both boxed values are non-null here. With orders 2 and MAX_VALUE the left server
                // ranks first, and two flagged servers rank as equal.
                return ComposeUtils.compareNullable(Integer.valueOf(leftOrder), Integer.valueOf(rightOrder));
            }
        }
    }

    /**
     * Mode 0 constructor: source is the scorer, and target is the manager that every element is
     * scored against.
     */
    public OrderComparator(TileScorer source, GeoDataManager target) {
        this.mode = 0;
        this.source = source;
        this.target = target;
    }
}
