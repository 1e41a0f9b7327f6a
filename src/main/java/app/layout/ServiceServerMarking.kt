/*
 * Describes one server marking for a provider: its host, revision, fingerprint, optional link,
 * timing flags, keyed texts and button URL.
 */
package app.layout

internal data class ServiceServerMarking(
    val providerId: String,
    val host: String,
    val revision: Int,
    val fingerprint: String,
    val link: String?,
    val afterExpiry: Boolean,
    val days: Int?,
    val trial: Boolean,
    val always: Boolean,
    val texts: LinkedHashMap<String, Texts>,
    val buttonUrl: String
)
