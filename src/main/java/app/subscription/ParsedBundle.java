/*
 * Holds four parse results: a list exposed as items, two insertion-ordered maps and an
 * insertion-ordered key set. The constructor stores the given references, so later changes to
 * those collections show through this object.
 */
package app.subscription;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public final class ParsedBundle {
    public final Object items;
    public final LinkedHashMap index;
    public final LinkedHashMap lookup;
    public final LinkedHashSet keys;

    public ParsedBundle(
            List list,
            LinkedHashMap linkedHashMap,
            LinkedHashMap linkedHashMap2,
            LinkedHashSet linkedHashSet) {
        this.items = list;
        this.index = linkedHashMap;
        this.lookup = linkedHashMap2;
        this.keys = linkedHashSet;
    }
}
