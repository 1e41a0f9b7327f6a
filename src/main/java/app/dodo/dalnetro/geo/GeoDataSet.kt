/*
 * Holds a release name with parsed geosite and geoip databases.
 */
package app.dodo.dalnetro.geo

import app.xray.config.GeoDatabase

class GeoDataSet(val release: String, val geosite: GeoDatabase, val geoip: GeoDatabase, extra: String)
