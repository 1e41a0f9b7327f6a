/*
 * Presents a ServiceHolder as an Android SegmentFinder: each of the four boundary queries is
 * forwarded to the matching method ending in 2 on the held object, with the offset passed through
 * and the result returned unchanged.
 */
package text.segment;

import android.text.SegmentFinder;
import dodo.support.ServiceHolder;

public final class SegmentFinderAdapter extends SegmentFinder {
    public final ServiceHolder finder;

    public SegmentFinderAdapter(ServiceHolder finder) {
        this.finder = finder;
    }

    @Override
    public final int previousStartBoundary(int i) {
        return finder.previousStartBoundary2(i);
    }

    @Override
    public final int previousEndBoundary(int i) {
        return finder.previousEndBoundary2(i);
    }

    @Override
    public final int nextStartBoundary(int i) {
        return finder.nextStartBoundary2(i);
    }

    @Override
    public final int nextEndBoundary(int i) {
        return finder.nextEndBoundary2(i);
    }
}
