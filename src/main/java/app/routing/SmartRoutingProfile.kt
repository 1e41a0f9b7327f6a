/*
 * Holds one smart-routing profile and flattens it into an ordered string-keyed map. Fixed fields
 * come first, then provider options, then the optional fields that are set.
 */
package app.routing

data class SmartRoutingProfile(
    val name: String,
    val globalProxy: Boolean,
    val directSites: List<String>,
    val directIp: List<String>,
    val proxySites: List<String>,
    val proxyIp: List<String>,
    val blockSites: List<String>,
    val blockIp: List<String>,
    val domainStrategy: String,
    val providerOptions: Map<String, Any>,
    val routeOrder: String? = null,
    val useChunkFiles: Boolean? = null,
    val lastUpdated: Long? = null,
) {
    fun toMap(): LinkedHashMap<String, Any> {
        // Keep insertion order
        val map = linkedMapOf(
            "Name" to name,
            "GlobalProxy" to globalProxy.toString(),
            "DirectSites" to directSites,
            "DirectIp" to directIp,
            "ProxySites" to proxySites,
            "ProxyIp" to proxyIp,
            "BlockSites" to blockSites,
            "BlockIp" to blockIp,
            "DomainStrategy" to domainStrategy,
        )
        // A provider option whose key matches a fixed key replaces that value but keeps its
        // earlier position in the LinkedHashMap.
        map.putAll(providerOptions)
        // A null optional field adds no key at all. `GlobalProxy` is written as a string, while
        // `UseChunkFiles` keeps its Boolean type.
        if (routeOrder != null) {
            map["RouteOrder"] = routeOrder
        }
        if (useChunkFiles != null) {
            map["UseChunkFiles"] = useChunkFiles
        }
        if (lastUpdated != null) {
            map["LastUpdated"] = lastUpdated
        }
        return map
    }
}
