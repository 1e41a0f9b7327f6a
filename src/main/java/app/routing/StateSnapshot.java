/*
 * A mutable holder for a map, a set and two flags. The no-argument constructor leaves the fields
 * null and false so they can be filled in later.
 */
package app.routing;

import java.util.LinkedHashMap;
import java.util.Set;

public final class StateSnapshot {
    public LinkedHashMap map;
    public Set set;
    public boolean enabled;
    public boolean strict;

    public StateSnapshot(LinkedHashMap linkedHashMap, Set set, boolean z, boolean z2) {
        this.map = linkedHashMap;
        this.set = set;
        this.enabled = z;
        this.strict = z2;
    }

    public StateSnapshot() {
    }
}
