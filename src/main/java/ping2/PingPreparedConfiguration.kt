/*
 * Holds a prepared probe config JSON and its optional geo data scope.
 */
package ping2

data class PingPreparedConfiguration(
  val configJson: String,
  val geoDataScope: String?)
