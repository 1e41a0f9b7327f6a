/*
 * Marks one host as a Scope, keeping the host name exactly as given.
 */
package app.rescue

data class Host(val host: String) : Scope()
