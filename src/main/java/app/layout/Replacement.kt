/*
 * Immutable record pairing a provider's id with a new URL, an optional old URL hash and an expiry.
 */
package app.layout

data class Replacement(
    val id: String,
    val providerId: String,
    val newUrl: String,
    val oldUrlHash: String?,
    val expiresAtMillis: Long,
)
