/*
 * One key's own choice in the provider content settings (NetworkSwitchManager.records), written from
 * SubscriptionReportToggle: the key's id, its link, its service's title, the provider host and
 * whether its branding and stories are shown.
 */
package subscriptions

class SubscriptionRecord(
    val id: String,
    val link: String,
    val title: String,
    val address: String,
    val enabled: Boolean,
)
