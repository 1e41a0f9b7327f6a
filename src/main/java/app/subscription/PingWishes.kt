/*
 * Holds three optional values: a mode, a test URL and a timeout in seconds.
 */
package app.subscription

data class PingWishes(
    val mode: String?,
    val testUrl: String?,
    val timeoutSeconds: Int?,
)
