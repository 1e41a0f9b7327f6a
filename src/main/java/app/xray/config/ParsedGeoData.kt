/*
 * What GeoDataParser.parseGeoData reads from a geo list: the attribute codes of each entry that has
 * any, and every entry code in file order.
 */
package app.xray.config

data class ParsedGeoData(
    val siteFiles: Map<String, Set<String>>,
    val geoIpCodes: Set<String>,
)
