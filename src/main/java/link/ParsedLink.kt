/*
 * A provider command as a push or a tapped notification carries it (the data map whose keys
 * RemoteNotificationManager keeps: kind, command, providerId, messageId, importUrl), read for
 * ProviderPushHandler.handlePush. Written from that caller: the provider id, the event named by
 * the command's wire string (app.layout.WireEvent), the message id and the import URL of an
 * add_subscription offer.
 */
package link

import app.layout.TopicUtils
import app.layout.WireEvent

class ParsedLink(
    val providerId: String,
    val event: WireEvent,
    val messageId: String,
    val importUrl: String?,
) {
    companion object {
        /** Null unless the map is a provider command with a valid provider id, a known command and a message id. */
        @JvmStatic
        fun parse(data: Map<String, String>): ParsedLink? {
            if (data["kind"] != "provider_command") return null
            val providerId = data["providerId"]?.trim()?.takeIf { TopicUtils.isValidId(it) } ?: return null
            val event = WireEvent.entries.firstOrNull { it.wire == data["command"] } ?: return null
            val messageId = data["messageId"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val importUrl = if (event == WireEvent.ADD_SUBSCRIPTION) data["importUrl"]?.trim()?.takeIf { it.isNotEmpty() } else null
            return ParsedLink(providerId, event, messageId, importUrl)
        }
    }
}
