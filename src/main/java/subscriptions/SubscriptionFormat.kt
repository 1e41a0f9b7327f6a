/*
 * The link of a key as the provider content settings keep it (SubscriptionReportToggle), written from
 * that caller: the stored link without surrounding blanks.
 */
package subscriptions

object SubscriptionFormat {
    fun format(link: String): String = link.trim()
}
