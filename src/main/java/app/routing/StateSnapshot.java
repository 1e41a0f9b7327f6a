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

    public StateSnapshot(LinkedHashMap map, Set set, boolean enabled, boolean strict) {
        this.map = map;
        this.set = set;
        this.enabled = enabled;
        this.strict = strict;
    }

    public StateSnapshot() {
    }
}
