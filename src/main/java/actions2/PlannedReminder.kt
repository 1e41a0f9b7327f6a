/*
 * Holds one planned reminder: id, trigger time, optional texts, inbox id.
 */
package actions2

data class PlannedReminder(
    val id: Int,
    val triggerAtMillis: Long,
    val title: String?,
    val body: String?,
    val payload: String?,
    val inboxId: String,
)
