/*
 * One full Xray config found in a subscription: its id (the SHA-256 of its normalized JSON), its
 * name, the link that stands for it in the list (marked with dodo-profile when shared), the link
 * built from it, and the validated config JSON.
 */
package app.subscription

class XrayProfile(
    val id: String,
    val name: String?,
    val link: String,
    val representativeLink: String,
    val configJson: String,
)

/** An outbound's server: address, port and the settings map it was read from. */
class ServerEndpoint(val host: String, val port: Long, val settings: Map<String, Any?>)
