/*
 * Holds a profile's id, display name, links and configuration JSON text.
 */
package app.subscription

data class AndroidXrayProfile(
    val id: String,
    val name: String,
    val link: String,
    val representativeLink: String,
    val configJson: String,
)
