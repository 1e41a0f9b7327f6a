/*
 * Holds the fixed set of probe kinds, the same ones ProbeRunnable dispatches on.
 */
package ping2;

import java.util.Set;

public abstract class ProbeKinds {
    public static final Set KINDS;

    static {
        KINDS = kotlin.collections.SetsKt.setOf(new String[]{"tcp", "icmp", "http_get", "http_head", "http_batch"});
    }
}
