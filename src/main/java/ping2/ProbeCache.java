/*
 * Holds a map of probe entries, a closed flag and the FlutterPrefs it was built from.
 */
package ping2;

import java.util.LinkedHashMap;

import app.storage.FlutterPrefs;

public final class ProbeCache {
    public LinkedHashMap entries;
    public boolean closed;
    public final FlutterPrefs source;

    public ProbeCache(FlutterPrefs source) {
        this.source = source;
    }
}
