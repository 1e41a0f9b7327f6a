/* Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, not served by any Maven repository): only the members the app calls. */
package org.amnezia.awg.backend;

public abstract class AbstractBackend {
    /** The library's own VpnService that holds the AmneziaWG interface. */
    public static class VpnService extends android.net.VpnService {
    }
}
