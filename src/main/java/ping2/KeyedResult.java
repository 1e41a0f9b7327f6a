/*
 * Immutable pairing of a string key with a result Pair, stored as values in LruProbeMap.
 */
package ping2;

import kotlin.Pair;

public final class KeyedResult {
    public final String key;
    public final Pair result;

    public KeyedResult(String str, Pair pair) {
        this.key = str;
        this.result = pair;
    }
}
