/*
 * Bounded map of KeyedResult values under string keys, built on LinkedHashMap. The lookup and
 * removal overrides check argument types first, so a key or value of the wrong type yields false,
 * null or the given default instead of a cast failure. Once an insertion pushes the size past 512,
 * the eldest entry is dropped. When access order is enabled in the constructor, that entry is the
 * least recently used one.
 */
package ping2;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruProbeMap extends LinkedHashMap {
    public LruProbeMap(int i, float f, boolean z) {
        super(i, f, z);
    }

    @Override
    public final boolean containsKey(Object obj) {
        if (!(obj instanceof String)) {
            return false;
        }
        return super.containsKey((String) obj);
    }

    @Override
    public final boolean containsValue(Object obj) {
        if (obj == null ? true : obj instanceof KeyedResult) {
            return super.containsValue((KeyedResult) obj);
        }
        return false;
    }

    @Override
    public final Object get(Object obj) {
        if (!(obj instanceof String)) {
            return null;
        }
        return (KeyedResult) super.get((String) obj);
    }

    @Override
    public final Object getOrDefault(Object obj, Object obj2) {
        if (!(obj instanceof String)) {
            return obj2;
        }
        return (KeyedResult) super.getOrDefault((String) obj, (KeyedResult) obj2);
    }

    @Override
    public final Object remove(Object obj) {
        if (!(obj instanceof String)) {
            return null;
        }
        return (KeyedResult) super.remove((String) obj);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        // LinkedHashMap calls this after each insertion, so a put that makes the size 513 evicts
        // one entry and the map never holds more than 512.
        return super.size() > 512;
    }

    @Override
    public final boolean remove(Object obj, Object obj2) {
        if (!(obj instanceof String)) {
            return false;
        }
        if (obj2 == null ? true : obj2 instanceof KeyedResult) {
            return super.remove((String) obj, (KeyedResult) obj2);
        }
        return false;
    }
}
