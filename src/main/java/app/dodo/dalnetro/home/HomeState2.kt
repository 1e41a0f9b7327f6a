/*
 * Holds the home screen state. Every derived property is worked out again from subscriptions and
 * selectedLink on each read. Nothing is cached, so each access scans all servers.
 */
package app.dodo.dalnetro.home

/**
 * If one link appears in several subscriptions, selectedSubscription and selectedSubscriptionId
 * both take the first owner. A link found in no server still gets an item built from its host.
 */
internal data class HomeState2(
    val profileName: String,
    val avatarId: String,
    val subscriptions: List<SubscriptionItem>,
    val selectedLink: String?,
    val collapsed: Set<String>,
) {
    /** Subscription containing [selectedLink], or the first subscription as fallback. */
    val selectedSubscription: SubscriptionItem?
        get() = subscriptions.firstOrNull { it.servers.any { s -> s.link == selectedLink } }
            ?: subscriptions.firstOrNull()

    /** Header title: service name, else provider name. */
    val title: String
        get() = selectedSubscription?.serviceName ?: selectedSubscription?.providerName ?: "Example APP"

    /** Resolved [ServerItem] for the selected key link (may be outside current subscription). */
    val selectedLinkItem: ServerItem?
        get() = subscriptions.flatMap { it.servers }.firstOrNull { it.link == selectedLink }
            ?: selectedLink?.takeIf { it.isNotBlank() }?.let { link ->
                ServerItem(link = link, name = hostFromLink(link), description = null, networkOnly = null, serviceServer = false)
            }

    /** Id of the first subscription that owns [selectedLink]. */
    val selectedSubscriptionId: String?
        get() = subscriptions.filter { it.servers.any { s -> s.link == selectedLink } }.firstOrNull()?.id

    /**
     * Lists only the constructor fields, under the name HomeState, and leaves out the derived
     * properties.
     */
    override fun toString(): String =
        "HomeState(profileName=$profileName, avatarId=$avatarId, subscriptions=$subscriptions, " +
            "selectedLink=$selectedLink, collapsed=$collapsed)"
}
