/*
 * Bundles a URL, an optional provider id and a source digest. toMap builds an insertion-ordered
 * map with url, then sourceDigest, and adds providerId last.
 */
package app.subscription;

import java.util.LinkedHashMap;

public final class ConfigSource {
    public final String url;
    public final String providerId;
    public final String sourceDigest;

    public ConfigSource(String url, String providerId, String sourceDigest) {
        this.url = url;
        this.providerId = providerId;
        this.sourceDigest = sourceDigest;
    }

    public final LinkedHashMap toMap() {
        LinkedHashMap map = kotlin.collections.MapsKt.linkedMapOf(new kotlin.Pair("url", this.url), new kotlin.Pair("sourceDigest", this.sourceDigest));
        String providerId = this.providerId;
        // A null providerId leaves the key absent instead of mapping it to null.
        if (providerId != null) {
            map.put("providerId", providerId);
        }
        return map;
    }
}
