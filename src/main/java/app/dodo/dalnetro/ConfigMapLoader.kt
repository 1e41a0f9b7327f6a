/*
 * Parses a subscription's JSON config into provider details, passing the parser the server links
 * and a link-to-name lookup, and yields null whenever parsing throws.
 */
package app.dodo.dalnetro

import app.dodo.dalnetro.home.ProviderDetails
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.home.parseSubscriptionConfig
import org.json.JSONObject

internal suspend fun MainActivity.loadConfigMap(sub: SubscriptionItem, json: JSONObject, lang: String): ProviderDetails? {
    // Server link -> server name, used by the parser to look up names.
    val cfgMap = sub.servers.associate { it.link to it.name }
    return runCatching {
        parseSubscriptionConfig(json, sub.servers.map { it.link }, cfgMap::get, lang)
    }.getOrNull()
}
