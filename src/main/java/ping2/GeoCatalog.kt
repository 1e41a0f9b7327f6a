/*
 * Holds the geosite and geoip data sets with their code sets, plus a shared codec and a volatile
 * singleton slot.
 */
package ping2

import codec.ProxyLinkCodec
import xray.GeoDataSet

class GeoCatalog(
  val geosite: GeoDataSet,
  val geoip: GeoDataSet,
  val geositeCodes: Set<String>,
  val geoipCodes: Set<String>) {
  companion object {
    val cache: ProxyLinkCodec = ProxyLinkCodec()
    @Volatile
    var instance: GeoCatalog? = null

  }
}
