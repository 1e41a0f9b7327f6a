/*
 * Immutable plan holding a subscription phase, service links and an optional card, link and
 * config; DEFAULT is an active phase that shows no row and has no extras.
 */
package app.layout

data class ServiceServerPlan(
    val phase: SubscriptionState,
    val serviceLinks: Set<String>,
    val showRow: Boolean,
    val card: NotificationCard?,
    val extraLink: String?,
    val extraConfig: String?,
) {
    companion object {
        @JvmField
        val DEFAULT = ServiceServerPlan(
            phase = SubscriptionState.ACTIVE,
            serviceLinks = emptySet(),
            showRow = false,
            card = null,
            extraLink = null,
            extraConfig = null,
        )
    }
}
