/*
 * Written from its parts: the writer of the network-switch plan (dodo-network-plan.json)
 * that NetworkPlanScheduler reads. The first commit's writer, NetworkPlans.writePlan, stands over
 * another version's profiles, cores and rank databases (left out); this one keeps its rules over
 * the stored subscriptions. A subscription bound to a provider gets the provider's network
 * settings (ProviderNetworkResponse) from the backend's
 * /api/provider-content/v1/providers/{id}/hosts/{host}/network (FeedUrlBuilder kind 2), fetched as
 * the provider's app layout is (AppLayoutSync) and kept per subscription as a ProviderNetworkRecord.
 * Those settings and the subscription's directives (dodoProviderDirectivesV1) give each server a
 * network type through NetworkDirectives; the running server, mapped to its network, and for the
 * other network the first server fit for it, make the plan, with the texts of NetworkMessages.
 */
package app.network

import android.content.Context
import android.util.Log
import app.directory.BackendDirectory
import app.dodo.dalnetro.home.ServerUrls
import app.dodo.dalnetro.home.hostFromLink
import app.dodo.dalnetro.settings.LanguageSettings
import app.layout.Cache
import app.layout.FeedUrlBuilder
import app.layout.PublicContentException
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfile
import app.util.Utils
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal object ProviderNetworkSync {
    /** The stored records: a JSON list of {subscriptionID, source, providerId, host, revision, data}. */
    const val RECORDS_KEY = "dodo.provider-network.v1"

    private const val FILENAME = "dodo-network-plan.json"

    fun records(prefs: FlutterPrefs): Map<String, ProviderNetworkRecord> = runCatching {
        val list = JSONArray(prefs.getString(RECORDS_KEY) ?: return emptyMap())
        (0 until list.length()).map { list.getJSONObject(it) }.associate {
            it.getString("subscriptionID") to ProviderNetworkRecord(it.getString("subscriptionID"), it.getString("source"),
                it.getString("providerId"), it.getString("host"), it.getInt("revision"), it.getString("data"))
        }
    }.getOrDefault(emptyMap())

    /**
     * Reads a network document (the fields of ProviderNetworkResponse and ProviderNetworkSettings:
     * marks by label, substring rules, switch mode and delay, filter); null when it is not one.
     * Marks and rules naming no known network type are skipped.
     */
    fun parseResponse(body: String): ProviderNetworkResponse? = runCatching {
        val json = JSONObject(body)
        val settings = json.getJSONObject("settings")
        val marks = LinkedHashMap<String, NetworkType>()
        settings.optJSONObject("marks")?.let { m ->
            for (label in m.keys()) networkType(m.optString(label))?.let { marks[label] = it }
        }
        val rules = ArrayList<SubstringRule>()
        settings.optJSONArray("rules")?.let { list ->
            for (i in 0 until list.length()) {
                val rule = list.getJSONObject(i)
                networkType(rule.optString("net"))?.let { rules.add(SubstringRule(rule.getString("contains"), it)) }
            }
        }
        val switch = settings.optJSONObject("switch")
        val defaults = NetworkSwitchSettings.DEFAULT
        val switchSettings = NetworkSwitchSettings(
            GeoDataManager.entries.firstOrNull { it.value == switch?.optString("mode") } ?: defaults.mode,
            switch?.optInt("delayMinutes", defaults.delayMinutes)?.takeIf { it in 0..20 } ?: defaults.delayMinutes,
        )
        ProviderNetworkResponse(json.getString("providerId"), json.getString("host"), json.getInt("revision"),
            ProviderNetworkSettings(marks, rules, switchSettings, settings.optBoolean("filter", true), null))
    }.getOrNull()

    private fun networkType(value: String?): NetworkType? = NetworkType.entries.firstOrNull { it.value == value }

    /**
     * Fetches the network settings of the subscription's provider, trying each https candidate
     * origin of the backend directory in turn (on the base dodo.provider_content.url names in
     * local runs and tests). A 200 that parses is stored, a 404 drops the stored record. Returns
     * whether the stored records changed.
     */
    fun sync(prefs: FlutterPrefs, directory: BackendDirectory, subscription: SubscriptionProfile): Boolean {
        val link = subscription.providerLink ?: return false
        val all = directory.candidateOrigins()
        for (origin in all) {
            if (!origin.startsWith("https://")) continue
            val url = try {
                FeedUrlBuilder(link.first, link.second, 2, 0).invoke(origin, all) as String
            } catch (_: PublicContentException) {
                continue
            }
            val response = Cache.fetchFromOrigin(directory, origin, url) ?: continue
            val body = response.second?.toString(Charsets.UTF_8)
            return when {
                response.first == 200 && body != null -> {
                    val parsed = parseResponse(body) ?: return false
                    store(prefs, subscription.id, ProviderNetworkRecord(subscription.id, subscription.subscriptionUrl, parsed.providerId, parsed.host, parsed.revision, body))
                }
                response.first == 404 -> store(prefs, subscription.id, null)
                else -> false
            }
        }
        return false
    }

    /** Puts the record in place of the subscription's one (or drops it), in subscription order. */
    private fun store(prefs: FlutterPrefs, subscriptionId: String, record: ProviderNetworkRecord?): Boolean {
        val current = records(prefs)
        val next = current.filterKeys { it != subscriptionId } + listOfNotNull(record).associateBy { it.subscriptionId }
        if (next == current) return false
        val list = JSONArray()
        for (it in next.values.sortedWith(PriorityComparator(1))) {
            list.put(JSONObject().put("subscriptionID", it.subscriptionId).put("source", it.source).put("providerId", it.providerId)
                .put("host", it.host).put("revision", it.revision).put("data", it.data))
        }
        prefs.applyConfig { putString(RECORDS_KEY, list.toString()) }
        return true
    }

    /** Holds the same monitor as the write in writePlan; a failed delete is ignored. */
    @Synchronized
    fun deletePlanFile(context: Context) {
        runCatching { File(context.filesDir, FILENAME).delete() }
    }

    /**
     * Writes the plan for the running server (its link), or deletes the plan when no stored
     * subscription holds it. The file is rewritten only when the plan differs from the stored one.
     */
    fun writePlan(context: Context, runningLink: String?) {
        val prefs = FlutterPrefs(context, 0)
        val json = prefs.getSubscriptions().firstOrNull { s -> links(s).contains(runningLink) }
        if (runningLink == null || json == null) { deletePlanFile(context); return }
        val settings = records(prefs)[json.opt("id")?.toString()]?.let { parseResponse(it.data)?.settings }
        val directives = json.optJSONObject("dodoProviderDirectivesV1")?.let { d ->
            d.keys().asSequence().mapNotNull { key -> (d.opt(key) as? String)?.let { key to it } }.toMap()
        }.orEmpty()
        val result = NetworkDirectives.parseDirectives(directives, settings)
        val links = links(json)
        val kinds = NetworkDirectives.resolveRules(ArrayList(links.map { Buffer(it, hostFromLink(it), ServerUrls.parseLink(it), null) }), result)
        // Falls back to "en" when the settings cannot be loaded.
        val lang = runCatching { LanguageSettings.getCurrentOption(context).languageCode }.getOrDefault("en")
        val texts = SwitchTexts(
            "DoDo",
            mapOf(
                NetworkType.WIFI to NetworkMessages.getText(lang, "networkSwitchedOnWifi"),
                NetworkType.MOBILE to NetworkMessages.getText(lang, "networkSwitchedOnMobile"),
            ),
            mapOf(
                NetworkType.WIFI to NetworkMessages.getText(lang, "networkAskOnWifi"),
                NetworkType.MOBILE to NetworkMessages.getText(lang, "networkAskOnMobile"),
            ),
            NetworkMessages.getText(lang, "networkAskAction"),
            NetworkMessages.getText(lang, "networkAskLater"),
        )
        val network = kinds[runningLink]
        val entries = arrayListOf(SwitchEntry(NetworkSwitchPlan.linkKeyOf(runningLink), hostFromLink(runningLink), network))
        val targets = LinkedHashMap<NetworkType, String>()
        // When the mode is OFF or the running server has no network, the plan holds only the
        // running server and no targets.
        if (result.mode != GeoDataManager.OFF && network != null) {
            targets[network] = entries[0].linkKey
            // The fallback is the first other server that is bound to the other network or unbound.
            val otherNetwork = if (network == NetworkType.WIFI) NetworkType.MOBILE else NetworkType.WIFI
            val target = links.firstOrNull { it != runningLink && (kinds[it] == null || kinds[it] == otherNetwork) }
            if (target != null) {
                entries.add(SwitchEntry(NetworkSwitchPlan.linkKeyOf(target), hostFromLink(target), kinds[target]))
                targets[otherNetwork] = entries[1].linkKey
            }
        }
        val plan = NetworkSwitchPlan(result.mode, result.delayMinutes, entries[0].linkKey, entries, targets, texts, System.currentTimeMillis())
        synchronized(this) {
            val file = File(context.filesDir, FILENAME)
            // An equal stored plan leaves the file untouched; an unreadable one is rewritten.
            val existing = runCatching { if (file.isFile && file.length() <= 256 * 1024L) Utils.parseNetworkPlan(file.readText()) else null }.getOrNull()
            if (existing?.isSamePlan(plan) == true) return
            // Written to a temporary file first and moved into place.
            runCatching {
                val temp = File(file.parentFile, "${file.name}.tmp")
                temp.writeText(plan.toJson().toString())
                if (!temp.renameTo(file)) temp.delete()
            }.onFailure { Log.w("DodoNetworkPlan", "plan not written: ${it.javaClass.simpleName}") }
        }
    }

    private fun links(json: JSONObject): List<String> {
        val array = json.optJSONArray("links") ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
    }
}
