/*
 * Helpers for the assistant: picking the fastest server from ping snapshots, checking and trimming
 * URLs, looking up subscriptions, and filling text templates.
 */
package actions

import app.dodo.dalnetro.home.ServerItem
import java.net.URI
import java.util.LinkedHashMap

internal object AssistantUtils {

/**
 * Skips networkOnly servers. A ping counts only when it has finished loading, is positive and was
 * measured at or after latestMeasuredAt. A missing measuredAtMs counts as 0, so it passes only
 * when latestMeasuredAt is 0 or less. Returns null when nothing qualifies; on a tie, the first
 * server wins.
 */
internal fun findFastestServer(
    actualServers: List<ServerItem>,
    latestMeasuredAt: Long,
    getPing: (ServerItem) -> AssistantPingValue?,
): Pair<ServerItem, Int>? {
    return actualServers.mapNotNull { server ->
        if (server.networkOnly != null) {
            null
        } else {
            val ping = getPing(server)
            val pingMs = ping?.displayMs
            val isReadyPing =
                ping != null && !ping.isLoading && pingMs != null && pingMs > 0 && (ping.measuredAtMs
                    ?: 0L) >= latestMeasuredAt
            if (isReadyPing) server to pingMs
            else null
        }
    }.minByOrNull { it.second }
}

internal fun isValidUrl(value: String?): Boolean {
    if (value.isNullOrEmpty()) return false
    val trimmed = value.trim().lowercase()
    // Links with this prefix are accepted before the length, character and URI checks run.
    if (trimmed.startsWith("dodoapp://crypt1/")) return true
    if (value.length > 65536) return false
    if (value.any { it.isWhitespace() || it.isISOControl() }) return false
    val uri = runCatching { URI(value) }.getOrNull() ?: return false
    val scheme = uri.scheme?.lowercase()
    if (scheme !in listOf("https", "http")) return false
    if (uri.host.isNullOrEmpty()) return false
    return true
}

internal fun cleanUrl(value: String?): String? {
    val url = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return url.takeIf { !runCatching { URI(it).scheme }.getOrNull().isNullOrEmpty() }
}

internal fun subscriptionName(id: String, subscriptions: List<AssistantSubscription>): String {
    val name = subscriptions.firstOrNull { it.id == id }?.name.orEmpty()
    return name
}

internal fun findInputGroup(inputs: AssistantInputs): AssistantSubscription? {
    val subscriptions = inputs.nonEmptySubscriptions
    return subscriptions.firstOrNull { subscription ->
        subscription.servers.any { server ->
            server.link == inputs.selectedLink
        }
    } ?: subscriptions.firstOrNull()
}

internal fun format(
    dict: Map<String, String>,
    key: String,
    name: String? = null,
    value: String? = null,
): String {
    // A key missing from dict is used as the template itself. For example, "Hi @name" with name
    // "Bob" gives "Hi Bob".
    val mainValue = dict[key] ?: key
    val filledName = name?.let { mainValue.replace("@name", it) } ?: mainValue
    val filledValue = value?.let { filledName.replace("@value", it) } ?: filledName
    return filledValue
}
}
