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

    public ConfigSource(String str, String str2, String str3) {
        this.url = str;
        this.providerId = str2;
        this.sourceDigest = str3;
    }

    public final LinkedHashMap toMap() {
        LinkedHashMap map = kotlin.collections.MapsKt.linkedMapOf(new kotlin.Pair("url", this.url), new kotlin.Pair("sourceDigest", this.sourceDigest));
        String str = this.providerId;
        // A null providerId leaves the key absent instead of mapping it to null.
        if (str != null) {
            map.put("providerId", str);
        }
        return map;
    }
}
