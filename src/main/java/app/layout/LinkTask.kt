/*
 * Dispatches on kind to resolve a link string to a parsed subscription, update a capped set of
 * enabled values in preferences, or start a background task from a Compose disposable effect. The
 * fields hold differently typed values for each kind and are cast back in each branch, so the
 * constructor must match the branch. The secondary constructors yield kinds 1 and 2. Kind 0 and
 * every other kind come only from the primary constructor.
 */
package app.layout

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.n0_2
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.dodo.dalnetro.geo.getPreferenceValue
import app.dodo.dalnetro.settings.ConnectionCheckScreens
import app.dodo.dalnetro.settings.EmptyRememberObserver
import app.network.ProxyLinks
import app.preferences.DataStoreKeys
import java.util.concurrent.Executor
import ping2.BackgroundTask2

class LinkTask(
    private val link: Any?,
    private val value: Any?,
    private val repository: Any?,
    private val kind: Int,
) : (Any?) -> Any? {
    constructor(value: Map<String, String>, link: ServiceServerMemory, repository: LinkRepository) :
        this(link, value, repository, 1)
    constructor(keys: DataStoreKeys, s: String, s1: String, key: Preferences.Key<MutableSet<String>>) :
        this(link = s, value = s1, repository = key, kind = 2)
    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> {
            val link = link as ServiceServerMemory
            val content = value as Map<String, String>
            val repository = repository as LinkRepository
            o as String
            // The kept config is used only when the link is the kept link and the map has no entry
            // for it. Every other link goes to the repository function.
            if (o == link.keptLink && content[o] == null) {
                ProxyLinks.parseSubscription(o, link.keptConfig)
            } else {
                repository(o)
            }
        }
        1 -> {
        val content = value as Map<String, String>
        val sid = link as ServiceServerMemory
        val repository = repository as LinkRepository
        o as String
        // Makes the same decision as kind 0, with the operands swapped.
        if (content[o] == null && o == sid.keptLink) {
            ProxyLinks.parseSubscription(o, sid.keptConfig)
        } else {
            repository(o)
        }
    }
        2 -> {
        val value = link as String
        val appName = this.value as String
        val key = repository as Preferences.Key<MutableSet<String>>
        val p = o as MutablePreferences
        val MAX_ENABLED = 30L
        val SETTINGS_ENABLED_COUNT_KEY = DataStoreKeys.SETTINGS_ENABLED_COUNT_KEY
        val SETTINGS_LAST_ENABLED_APP_NAME_KEY = DataStoreKeys.SETTINGS_LAST_ENABLED_APP_NAME_KEY
        var settingsEnabledCount = p.getPreferenceValue(SETTINGS_ENABLED_COUNT_KEY, 0L) as Long
        val lastEnabledAppName = p.getPreferenceValue(SETTINGS_LAST_ENABLED_APP_NAME_KEY, "") as String
        // Re-enabling the value that was enabled last does not raise the count. It only moves the
        // value into this key's set when the app recorded for it differs from appName.
        if (lastEnabledAppName == value) {
            val enabledApps = DataStoreKeys.getEnabledApps(p, value)
            if (enabledApps == null || enabledApps.name == appName) {
            } else {
                DataStoreKeys.removeValue(p, value)
                val prev = p.getPreferenceValue(key, mutableSetOf<String>())
                val mutableSet = HashSet<String>(prev as Collection<String>)
                mutableSet += value
                p[key] = mutableSet
            }
        } else {
            // The cap fires only when the increment would make the count exactly 30, for example
            // from a stored 29.
            if (settingsEnabledCount + 1L == MAX_ENABLED) {
                // Limit reached: drop the lexicographically smallest value found in any stored set
                val largest = p.getPreferenceValue(SETTINGS_ENABLED_COUNT_KEY, 0L) as Long
                var removePackage = ""
                var removeValue: String? = null
                var removeKey: Set<String> = mutableSetOf<String>()
                // Scans every set-valued preference and keeps the smallest string seen, along with
                // its set and preference name. On ties the first one found is kept.
                for ((itemKey, itemValue) in p.asMap()) {
                    if (itemValue is Set<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val set = itemValue as Set<String>
                        for (item in set) {
                            if (removeValue != null && removeValue.compareTo(item) <= 0) continue
                            removeValue = item
                            removePackage = itemKey.name
                            removeKey = set
                        }
                    }
                }
                val enabledApps = HashSet<String>(removeKey)
                if (removeValue != null) enabledApps.remove(removeValue)
                p[stringSetPreferencesKey(removePackage)] = enabledApps
                // Uses the freshly read count, so 29 becomes 28 here and goes back to 29 after the
                // add below.
                settingsEnabledCount = largest - 1L
                p[SETTINGS_ENABLED_COUNT_KEY] = settingsEnabledCount
            }
            // Adds value to this key's set through a copy, then bumps the count and records value
            // as the last one enabled.
            val enabledApps = p.getPreferenceValue(key, mutableSetOf<String>())
            val mutableSet = HashSet<String>(enabledApps as Collection<String>)
            mutableSet += value
            p[key] = mutableSet
            p[SETTINGS_ENABLED_COUNT_KEY] = settingsEnabledCount + 1L
            p[SETTINGS_LAST_ENABLED_APP_NAME_KEY] = value
        }
        null
    }
        else -> {
        val list = link as List<AppInfo>
        val context = value as Context
        val observer = repository as n0_2
        o as DisposableEffectScope
        // The scan runs on the shared executor, not the calling thread. The new
        // EmptyRememberObserver is this branch's result.
        val executorService: Executor = ConnectionCheckScreens.executor
        executorService.execute(BackgroundTask2(list, o, context, observer))
        EmptyRememberObserver()
    }
    }
}
