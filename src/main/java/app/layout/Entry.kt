/*
 * Immutable record of an id, a provider, an optional code, two timestamps and a reported flag.
 */
package app.layout

data class Entry(
    val id: String,
    val providerId: String,
    val code: String?,
    val finishedAt: Long,
    val expiresAt: Long,
    val reported: Boolean,
)
