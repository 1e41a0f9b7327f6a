/*
 * Value holder that pairs a settings list with a servers list, with equality, hashing and text all
 * built from the contents of both lists.
 */
package app.dodo.dalnetro.home;

import java.util.ArrayList;
import java.util.Set;

public final class ProviderDetails {
    // Names of the built-in outbounds
    public static final Set BUILT_IN_PROTOCOLS = kotlin.collections.SetsKt.setOf(new String[]{"freedom", "blackhole", "dns", "loopback",
            "direct", "block"});
    public final java.util.List<ServerInfo> servers;
    public final ArrayList<Setting> settings;

    /**
     * The first argument becomes settings and the second servers, the same order toString prints
     * them.
     */
    public ProviderDetails(ArrayList<Setting> arrayList, java.util.List<ServerInfo> arrayList2) {
        this.settings = arrayList;
        this.servers = arrayList2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ProviderDetails) {
            ProviderDetails providerDetails = (ProviderDetails) obj;
            // Both lists must match element by element and in order, as ArrayList.equals requires.
            if (this.settings.equals(providerDetails.settings) && this.servers.equals(providerDetails.servers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computes 31 times the settings hash plus the servers hash, so hashes 2 and 5 give 67;
        // swapping the two lists changes the result.
        return this.servers.hashCode() + (this.settings.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "ProviderDetails(settings=" + this.settings + ", servers=" + this.servers + ")";
    }
}
