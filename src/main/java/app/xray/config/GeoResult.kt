/*
 * Carries a built config with counts of converted and dropped entries and a forced-global-proxy
 * flag.
 */
package app.xray.config

import org.json.JSONObject

data class GeoResult(
    val config: JSONObject,
    val convertedGeositeTlds: Int,
    val droppedGeositeEntries: Int,
    val droppedGeoipEntries: Int,
    val droppedRoutingRules: Int,
    val droppedDnsServers: Int,
    val forcedGlobalProxy: Boolean
)
