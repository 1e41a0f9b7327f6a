/*
 * Holds a provider id together with its domain tag and state sets.
 */
package app.layout

data class Membership(
  val providerId: String,
  val domainTags: Set<String>,
  val states: Set<String>,
)
