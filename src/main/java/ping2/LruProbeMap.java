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
    public LruProbeMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean containsKey(Object key) {
        if (!(key instanceof String)) {
            return false;
        }
        return super.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        if (value == null ? true : value instanceof KeyedResult) {
            return super.containsValue(value);
        }
        return false;
    }

    @Override
    public final Object get(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return (KeyedResult) super.get(key);
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        if (!(key instanceof String)) {
            return defaultValue;
        }
        return (KeyedResult) super.getOrDefault(key, (KeyedResult) defaultValue);
    }

    @Override
    public final Object remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return (KeyedResult) super.remove(key);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        // LinkedHashMap calls this after each insertion, so a put that makes the size 513 evicts
        // one entry and the map never holds more than 512.
        return super.size() > 512;
    }

    @Override
    public final boolean remove(Object key, Object value) {
        if (!(key instanceof String)) {
            return false;
        }
        if (value == null ? true : value instanceof KeyedResult) {
            return super.remove(key, value);
        }
        return false;
    }
}
