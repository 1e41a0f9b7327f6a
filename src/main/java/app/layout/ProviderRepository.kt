/*
 * Lazily builds one shared Cache and uses its block state to decide which rule applies to the
 * subscription behind the last used server. findLastServerProvider snapshots the cached block
 * state under the cache lock and returns null unless some rule has mode ALL. Otherwise it reads
 * the last server link and subscription id from FlutterPrefs, picks the matching subscription, and
 * hands it to toProviderInfo, which decodes it and asks BlockRules for a match. getCache must
 * create the Cache before any lookup, and it binds the Cache to the app environment before any
 * caller can see it.
 */
package app.layout

import android.content.Context
import app.directory.BackendDirectory
import app.json.NamedThreadFactory
import app.storage.FlutterPrefs
import app.subscription.decodeCachedSubscription
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

internal object ProviderRepository {
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(11))

    /**
     * Volatile so the unlocked fast-path read in getCache sees an instance that was fully built
     * inside the synchronized block.
     */
    @Volatile
    private var cache: Cache? = null

    /**
     * Headers keep insertion order. With a null etag only Accept and User-Agent are sent. With an
     * etag such as "abc", If-None-Match is added, so the server can reply Not Modified.
     */
    fun buildHeaders(etag: String?): LinkedHashMap<String, String> {
        val headers = linkedMapOf(
            "Accept" to "application/json",
            "User-Agent" to "ExamplePublicContent/1",
        )
        if (etag != null) {
            headers["If-None-Match"] = etag
        }
        return headers
    }

    fun toProviderInfo(
        blockList: BlockList,
        subscription: JSONObject,
    ): Rule? {
        // Returns early when no rule uses mode ALL, which skips the decode below.
        if (blockList.rules.none { it.mode == RuleMode.ALL }) return null
        // Serializes the JSON and decodes the string again. Any exception during decoding yields
        // null instead of propagating.
        val profile = runCatching { subscription.toString().decodeCachedSubscription() }.getOrNull() ?: return null
        return BlockRules.matchRule(
            identity = BlockRules.buildIdentity(profile),
            list = blockList,
            appliedModes = setOf(RuleMode.ALL)
        )
    }

    fun findLastServerProvider(context: Context): Rule? {
        val providerCache = getCache(context)
        // Reads the state reference under the cache lock so a concurrent replacement is seen
        // consistently.
        val blocks = synchronized(providerCache.lock) { providerCache.state }
        val triggers = blocks.rules.none { it.mode == RuleMode.ALL }
        return if (triggers) {
            null
        } else {
            val flutterPrefs = FlutterPrefs(context, 0)
            // A missing or whitespace-only link ends the lookup with null.
            val lastLink = flutterPrefs.getString("last_server_link")?.trim().orEmpty()
            if (lastLink.isEmpty()) return null
            val lastId = flutterPrefs.getString("last_server_subscription_id")?.trim().orEmpty()
            val allSubs = flutterPrefs.getSubscriptions()
            // Prefer the stored subscription id, otherwise match the last used link.
            val sub = (if (lastId.isNotEmpty()) {
                // Ids are compared as text, so a numeric id 7 matches a stored "7". An id that
                // matches no subscription still falls through to the link search.
                allSubs.firstOrNull { it.opt("id")?.toString() == lastId }
            } else {
                null
            }) ?: run {
                // Picks the first subscription whose links array holds an entry equal to lastLink
                // after trimming. Items without a links array are skipped.
                allSubs.firstOrNull { item ->
                    val links = item.optJSONArray("links") ?: return@firstOrNull false
                    (0..<links.length()).any { index ->
                        links.optString(index).trim() == lastLink
                    }
                }
            }

            // Returns null when neither the id nor the link matched.
            toProviderInfo(blocks, sub ?: return null)
        }
    }

    // BlockManager.lock.getOrCreate: the same one Cache
    fun getOrCreate(context: Context): Cache = getCache(context)

    fun getCache(context: Context): Cache {
        cache?.let { return it }

        // Checks the field again inside the lock so that two racing callers create only one Cache.
        return synchronized(this) {
            cache ?: run {
                // Uses the application context so the long-lived singleton does not hold on to the
                // caller's context.
                val appContext = context.applicationContext
                // The backend directory whose origins serve the block list (the first commit
                // names it AppEnvironment, bound through EnvironmentBinding)
                val environment = BackendDirectory.getInstance(appContext)
                val result = Cache(
                    NotificationInbox(File(appContext.filesDir, "provider-blocks-v1.json")),
                )
                // The binding is set before the Cache is published to the field, so no caller gets
                // an unbound instance.
                result.request = environment
                cache = result
                result
            }
        }
    }
}
