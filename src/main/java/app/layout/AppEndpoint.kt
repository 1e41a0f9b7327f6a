/*
 * A key as the provider content settings show it (settings/SettingsKeyContent, SubscriptionReportToggle,
 * ExportStringAction), written from those callers: its id, the name the key menu shows, its service's
 * title, its link and the provider host its content is loaded for (address). A key without a
 * provider scope offers no branding or stories (isValid is false).
 */
package app.layout

import app.subscription.SubscriptionProfile

class AppEndpoint(
    @JvmField val id: String,
    val name: String,
    val title: String?,
    val link: String,
    private val providerId: String?,
    private val host: String?,
) {
    fun isValid(): Boolean = providerId != null && host != null

    fun address(): String? = host

    companion object {
        /** The key of a stored subscription: named by its service, else by its profile name, else by its id. */
        fun of(profile: SubscriptionProfile): AppEndpoint {
            val name = profile.serviceName ?: profile.user.username.ifBlank { profile.id }
            return AppEndpoint(profile.id, name, name, profile.subscriptionUrl, profile.providerLink?.first, profile.providerLink?.second)
        }
    }
}
