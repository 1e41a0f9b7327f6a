/*
 * Holds the fixed set of four network-type strings, built once when the class loads.
 */
package ping2;

import java.util.Set;

public abstract class NetworkTypes {
    public static final Set NETWORK_TYPES;

    static {
        NETWORK_TYPES = kotlin.collections.SetsKt.setOf(new String[]{"network-wifi", "network-mobile", "network-wired", "network-offline"});
    }
}
