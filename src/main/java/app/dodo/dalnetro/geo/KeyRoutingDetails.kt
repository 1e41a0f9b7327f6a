/*
 * Groups a profile name, remote DNS type, URL and IP, and cached geosite and geoip files.
 */
package app.dodo.dalnetro.geo

data class KeyRoutingDetails(
    val profileName: String?,
    val remoteDnsType: String?,
    val remoteDnsUrl: String?,
    val remoteDnsIp: String?,
    val geosite: CachedFile?,
    val geoip: CachedFile?,
    // The routing profiles connected to the key (home RoutingSection lists them)
    val availableProfiles: List<String> = emptyList(),
)
