/*
 * Pairs a LinkedHashMap of entries with an open HttpConnectionInputStream; closing releases only
 * the stream and leaves the map usable.
 */
package app.dodo.dalnetro.geo;

import app.log.NetworkHelper;
import java.io.Closeable;
import java.util.LinkedHashMap;

public final class GeoCacheHolder implements Closeable {
    public final LinkedHashMap entries;
    public final HttpConnectionInputStream resource;

    public GeoCacheHolder(int size, LinkedHashMap entries, HttpConnectionInputStream resource) {
        this.entries = entries;
        this.resource = resource;
    }

    @Override
    public void close() {
        // Any Throwable from closing goes to NetworkHelper.asFailure rather than escaping close.
        try {
            resource.close();
        } catch (Throwable th) {
            NetworkHelper.asFailure(th);
        }
    }
}
