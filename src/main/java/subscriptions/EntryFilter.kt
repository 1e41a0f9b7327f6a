/*
 * Matches the records of one key, for NetworkSwitchManager.records.removeAll (written from
 * SubscriptionReportToggle: kind 3 before a key is turned on, kind 2 before it is turned off; both
 * drop the key's earlier record).
 */
package subscriptions

class EntryFilter(private val id: String, private val kind: Int) : (SubscriptionRecord) -> Boolean {
    override fun invoke(record: SubscriptionRecord): Boolean = record.id == id
}
