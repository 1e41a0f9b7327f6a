/*
 * Holds a provider id, its subscriptions keyed by id, and a verification time.
 */
package app.layout

data class Provider(
  val providerId: String,
  val subscriptions: Map<String, String>,
  val verifiedAt: Double,
)
