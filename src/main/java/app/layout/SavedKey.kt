/*
 * Immutable record linking an id and an optional provider id to a subscription URL.
 */
package app.layout

data class SavedKey(
    val id: String,
    val providerId: String?,
    val subscriptionUrl: String,
)
