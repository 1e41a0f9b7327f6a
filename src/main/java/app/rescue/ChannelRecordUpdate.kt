/*
 * Packs three record operations into one single-argument function, chosen by kind. Kinds 0 and 1
 * stamp a JSON channel record with a time and a version. Any other kind is a filter that checks a
 * diagnostic event against a time window and a set of seen ids.
 */
package app.rescue

import app.diagnostics.DiagnosticEvent
import org.json.JSONObject
import java.io.Serializable

class ChannelRecordUpdate(
    private val time: Long,
    private val value: Serializable,
    private val kind: Int
) : (Any?) -> Any? {

    constructor(time: Long, value: String) : this(time, value, 0)

    /**
     * Both stamping kinds return Unit; the filter kind returns a Boolean.
     */
    override fun invoke(target: Any?): Any? = when (kind) {
        // --- markAttempted ---
        0 -> {
            val currentVersion = value as String
            val obj = target as JSONObject
            // A missing version counts as empty. When the version changes, the old checkedAt is
            // dropped, so the 12 h throttle starts again.
            if ((obj.opt("version") as? String ?: "") != currentVersion) {
                obj.remove("checkedAt")
            }
            obj.put("attemptedAt", time)
            obj.put("version", currentVersion)
            Unit
        }

        // --- markChecked ---
        1 -> {
            val currentVersion = value as String
            val obj = target as JSONObject
            obj.put("checkedAt", time)
            obj.put("version", currentVersion)
            Unit
        }

        // Event filter: true for events older than 7 days, more than 5 min ahead, or already seen.
        else -> {
            val seen = value as HashSet<Any?>
            val event = target as DiagnosticEvent
            val occurredAt = event.occurredAt
            // Because of short-circuiting, an id is added to seen only when the event is inside
            // the window. For example, with time 1,000,000,000 and occurredAt 1,000,400,000 the
            // event is rejected before the set is touched.
            time - occurredAt > 604800000L || occurredAt - time > 300000L ||
                    !seen.add(event.eventId)
        }
    }
}
