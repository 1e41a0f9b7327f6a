/*
 * Shared list of the two geo data file names, geosite before geoip.
 */
package app.dodo.dalnetro.geo;

import java.util.List;

public abstract class GeoDatFiles {
    public static final List FILE_NAMES = kotlin.collections.CollectionsKt.listOf(new String[]{"geosite.dat", "geoip.dat"});
}
