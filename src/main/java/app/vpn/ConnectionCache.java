/*
 * Process-wide holder for a GeoDataParser that currentService exposes only while enabledFlag
 * yields true; the fields are volatile so other threads see updates.
 */
package app.vpn;

import actions.InitialValueProvider;

import java.security.SecureRandom;

public abstract class ConnectionCache {
    public static volatile GeoDataParser cachedService = null;
    public static volatile InitialValueProvider enabledFlag = new InitialValueProvider(13);
    public static final SecureRandom random = new SecureRandom();

    public static GeoDataParser currentService() {
        // The field is read once into a local so the null check and the return see the same
        // reference even if another thread swaps it meanwhile.
        GeoDataParser service = cachedService;
        if (service == null || !((Boolean) enabledFlag.createValue())) {
            return null;
        }
        return service;
    }
}
