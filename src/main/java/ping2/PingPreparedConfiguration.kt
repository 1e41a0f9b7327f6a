/*
 * Holds a prepared probe config JSON and its optional geo data scope.
 */
package ping2

internal data class PingPreparedConfiguration(
  val configJson: String,
  val geoDataScope: String?)
