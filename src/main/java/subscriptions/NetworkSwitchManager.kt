/*
 * The provider content settings of the keys (the "Branding and stories" page, settings/SettingsKeyContent),
 * written from its callers (SubscriptionReportToggle, ExportStringAction, SubscriptionSelectionContinuation
 * and the page): whether keys without a choice of their own show their service's branding and stories
 * (showByDefault), one record per key with its own choice (records), the keys that can show content
 * (endpoints: the stored subscriptions) and each key's content status (connections). The choices are
 * kept as one JSON value in the preferences; the content store (CacheStore) asks isShown before it
 * fetches or shows a key's feed.
 */
package subscriptions

import android.content.Context
import app.layout.AppEndpoint
import app.layout.BlockManager
import app.layout.CacheStore
import app.layout.ConnectionState
import app.layout.KeyValueStore
import app.layout.PreferenceStore
import app.storage.FlutterPrefs
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class NetworkSwitchManager(private val preferences: KeyValueStore, val content: CacheStore) {

    fun interface ChangeListener {
        fun onChanged()
    }

    val lock = Any()

    // The content service is on; no part of this version turns it off.
    @Volatile
    var enabled = true

    // Set once the keys were read (loadEndpoints or register).
    @Volatile
    var registered = false

    val endpoints = LinkedHashMap<String, AppEndpoint>()
    val records = ArrayList<SubscriptionRecord>()
    val connections = HashMap<String, ConnectionState>()

    // The keys whose content is stored (connected).
    private val active = HashSet<String>()

    @Volatile
    var showByDefault = true

    // Cleared once a key is turned off by hand (SubscriptionReportToggle).
    @Volatile
    var autoSelect = true

    @Volatile
    var changeListener: ChangeListener? = null
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    init {
        stored(preferences)?.let { json ->
            showByDefault = json.optBoolean("showByDefault", true)
            autoSelect = json.optBoolean("autoSelect", true)
            val list = json.optJSONArray("records") ?: JSONArray()
            for (i in 0 until list.length()) {
                val record = list.optJSONObject(i) ?: continue
                records.add(SubscriptionRecord(record.optString("id"), record.optString("link"), record.optString("title"), record.optString("address"), record.optBoolean("enabled")))
            }
        }
    }

    /** Reads the keys again from the stored subscriptions. */
    fun loadEndpoints() = register(content.subscriptions().map { AppEndpoint.of(it) })

    fun register(list: List<AppEndpoint>) {
        synchronized(lock) {
            endpoints.clear()
            list.forEach { endpoints[it.id] = it }
            registered = true
        }
        updateState()
    }

    /** The key's own choice, else the default. */
    fun isShown(id: String): Boolean = synchronized(lock) { records.lastOrNull { it.id == id }?.enabled ?: showByDefault }

    /** The default for keys without a choice of their own; the keys' states follow. */
    fun changeDefault(show: Boolean) {
        synchronized(lock) {
            showByDefault = show
            persist()
        }
        updateState()
    }

    fun saveRecords() = persist()

    fun persist() {
        val json = synchronized(lock) {
            JSONObject().put("showByDefault", showByDefault).put("autoSelect", autoSelect).put("records", JSONArray().apply {
                records.forEach { put(JSONObject().put("id", it.id).put("link", it.link).put("title", it.title).put("address", it.address).put("enabled", it.enabled)) }
            })
        }
        preferences.put(KEY, json.toString())
    }

    /** Marks the key's content as stored or not; true when that changed. */
    fun setActive(id: String, value: Boolean): Boolean = synchronized(lock) { if (value) active.add(id) else active.remove(id) }

    fun clearStatus(id: String) {
        synchronized(lock) { connections.remove(id) }
    }

    fun status(id: String): ConnectionState = synchronized(lock) { connections[id] } ?: ConnectionState.notConnected

    /**
     * Each key's status: disabled while its content is not shown, unsupported without a provider
     * scope, loading while its feed is fetched, connected with a stored feed, unavailable after a
     * failed fetch, notConnected before the first one.
     */
    fun updateState() {
        val keys = synchronized(lock) { endpoints.values.toList() }
        val fetching = synchronized(content.lock) { content.activeFetches.toSet() }
        for (endpoint in keys) {
            val state = when {
                !enabled || !isShown(endpoint.id) -> ConnectionState.disabled
                !endpoint.isValid() -> ConnectionState.unsupported
                endpoint.id in fetching -> ConnectionState.loading
                content.entryFor(endpoint.id) != null -> ConnectionState.connected
                content.lastFetchFailed -> ConnectionState.unavailable
                else -> ConnectionState.notConnected
            }
            setActive(endpoint.id, state == ConnectionState.connected)
            synchronized(lock) { connections[endpoint.id] = state }
        }
        notifyListeners()
    }

    /** Fetches the key's content after delayMillis on the BlockManager's executor; the states follow. */
    fun schedule(id: String, delayMillis: Long) {
        BlockManager.executor.execute {
            if (delayMillis > 0) Thread.sleep(delayMillis)
            synchronized(lock) { connections[id] = ConnectionState.loading }
            notifyListeners()
            content.putEntry(id, force = true)
            updateState()
        }
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun notifyListeners() {
        listeners.forEach { it() }
    }

    companion object {
        const val KEY = "dodo.android.provider-content.keys.v1"

        @Volatile
        private var instance: NetworkSwitchManager? = null

        /** The store over the BlockManager's content store (made again when that one is). */
        fun get(context: Context): NetworkSwitchManager {
            val content = BlockManager.getInstance(context).cacheStore
            return instance?.takeIf { it.content === content } ?: synchronized(this) {
                instance?.takeIf { it.content === content }
                    ?: NetworkSwitchManager(PreferenceStore(FlutterPrefs(context.applicationContext, 0)), content).also { instance = it }
            }
        }

        private fun stored(preferences: KeyValueStore): JSONObject? =
            runCatching { JSONObject(preferences.get(KEY) ?: return null) }.getOrNull()

        /** Whether the stored choices show the key's content (the content store's check). */
        fun isShown(preferences: KeyValueStore, id: String): Boolean {
            val json = stored(preferences) ?: return true
            val list = json.optJSONArray("records") ?: JSONArray()
            for (i in list.length() - 1 downTo 0) {
                val record = list.optJSONObject(i) ?: continue
                if (record.optString("id") == id) return record.optBoolean("enabled")
            }
            return json.optBoolean("showByDefault", true)
        }
    }
}
