/*
 * Pairs a subscription and source with a provider's host, revision and stored data string.
 */
package app.layout

data class ServiceServerRecord(
  val subscriptionId: String,
  val source: String,
  val providerId: String,
  val host: String,
  val revision: Int,
  val data: String
)
