/*
 * The provider's branding from its public content feed: a display name and optional logo,
 * support and website addresses (DataParsers.parseBranding).
 */
package app.layout

data class ProviderBranding(
    val displayName: String,
    val logoUrl: String?,
    val supportUrl: String?,
    val websiteUrl: String?,
) {
    companion object {
        // An accent color is written as #RRGGBB.
        val accentColorPattern = Regex("#[0-9A-Fa-f]{6}")
    }
}
