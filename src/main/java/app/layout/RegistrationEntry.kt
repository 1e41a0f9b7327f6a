/*
 * Holds one registration: provider id, host, hwid and state.
 */
package app.layout

data class RegistrationEntry(
  val providerId: String,
  val host: String,
  val hwid: String,
  val state: String,
)
