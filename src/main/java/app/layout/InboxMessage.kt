/*
 * Holds one inbox message and flattens it into an ordered map, with the received date rendered as
 * a UTC ISO string.
 */
package app.layout

import app.subscription.Timestamp

data class InboxMessage(
    val id: String,
    val title: String,
    val body: String,
    val receivedDate: Timestamp?,
    val isRead: Boolean,
    val timeSource: String
) {
    /**
     * receivedDate must be set, because the !! throws NullPointerException when it is null.
     */
    fun toMap(): LinkedHashMap<String, Any?> = linkedMapOf(
        Pair("id", id),
        Pair("title", title),
        Pair("body", body),
        Pair("receivedAt", receivedDate!!.toUtc().toIsoString()),
        Pair("isRead", isRead),
        Pair("timeSource", timeSource)
    )

    companion object {
        val timeSourceKeys: Set<String> = setOf("received", "android_post_time", "tap_observed", "legacy_sent_time")
    }
}
