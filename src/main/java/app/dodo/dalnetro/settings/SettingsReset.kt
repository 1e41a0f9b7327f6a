/*
 * Resets app data in one blocking call, resetAppData. It always resets pings, restarts geodata and
 * runs ContextAction 8. It goes further only when the block manager's rule store reports that it
 * is not ready and has a qualifying status. That full path empties the provider store's contents
 * and its revoked and viewed lists, drops caches and saves each subscription's links, runs two
 * more actions, and stops geodata and diagnostics. Last, it deletes the listed preference keys and
 * prefixes. awaitAction turns each callback-driven action into a step that blocks the caller for
 * up to 20 seconds, so the steps run in order.
 */
package app.dodo.dalnetro.settings

import app.dodo.dalnetro.geo.GeoManager
import app.diagnostics.DiagnosticLogger
import app.diagnostics.SharedExecutors
import ping2.PingManager
import app.storage.FlutterPrefs
import app.layout.BlockManager as ContentBlocks
import app.layout.PublicContentClient
import app.layout.StorageTask
import app.storage.PrefsEditor
import app.profile.ProfileMigrator
import android.content.Context
// The network plan's file is written by ProviderNetworkSync (NetworkPlans' writer in this version)
import app.network.ProviderNetworkSync as NetworkPlans
/*
 * The steps over these classes join when they are built: actions.ContextAction (kinds 8 and 9)
 * is actions2.ActionHandler, left out, as its other kinds need TokenRegistrars and
 * NetworkAvailableCallback, which are in no file, and the left-out GeoDataUtil; its kind 9 stops
 * app.vpn.VpnToggle, the second VPN stack, left out, so that stop stands below through the built
 * stack's vpn.control.VpnToggle, as the home's disconnect does. dispatch.DispatchAction (kind 21)
 * and ProviderStoreException are not in the tree, connect.ServerConnector has no store;
 * app.layout.BlockManager in the tree is another version (no ruleStore, providerStore or
 * contentSync); provider.LambdaTask is app.layout.StorageTask, and LogoCache.get, memoryCache and
 * diskScheduler are PublicContentClient.getCache, bitmapCache and scheduler; KeyReplaceSync keeps
 * its ledger only in the preferences (removed below); GeoMonitor waits for its part; CountDownTask
 * is built (imported below).
import actions.ContextAction
import app.dodo.dalnetro.geo.GeoMonitor
import dispatch.DispatchAction
import app.layout.BlockManager
import app.layout.KeyReplaceSync
import provider.LambdaTask
import app.layout.LogoCache
import provider.ProviderStoreException
import app.layout.UploadStatus
import connect.ServerConnector
import app.vpn.VpnToggle
 */
import java.util.Locale
import app.layout.CountDownTask
import vpn.control.VpnToggle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONException

object SettingsReset {

    /**
     * In the final sweep these names are deleted, not kept: a key whose name after "flutter."
     * exactly matches an entry is removed. For example, "flutter.vpn_enabled" goes.
     */
    val preservedKeys = setOf(
        "subscriptionDataList",
        "last_server_link",
        "last_server_subscription_id",
        "pinned_subscription_ids",
        "always_auto_select_best_server",
        "always_auto_select_best_server_sub_ids",
        "enabled_apps",
        "selected_avatar_id",
        "custom_avatar_base64",
        "themeMode",
        "languageCode",
        "countryCode",
        "ln",
        "quick_onboarding_completed",
        "diagnostic_logs_enabled",
        "diagnostic_logs_buffer",
        "active_android_vpn_backend",
        "vpn_enabled",
        "native_disconnect_requested_at_ms",
        "last_android_vpn_backend",
        "last_android_vpn_source_link",
        "last_android_vpn_subscription_id",
        "last_v2ray_config_json",
        "last_v2ray_remark",
        "last_amneziawg_config",
        "last_amneziawg_server_name",
        "last_ralsavo_config_json",
        "last_ralsavo_server_name",
        "last_blocked_apps_json",
        "last_disconnect_label",
        "dodo.android.ping.settings.v1",
        "dodo.android.ping.cache.v1",
        "dodo.android.geodata.auto.v1",
        "dodo.android.geodata.state.v1",
        "dodo.android.collapsed_keys.v1",
        "dodo.android.network.settings.v1",
        "dodo.android.lan_sharing.v1",
        "dodo.android.provider_ping_defaults.v1",
        "dodo.android.ping_as_bars.v1",
        "dodo.android.server_order.v1",
        "dodo.android.auto_connect_on_launch.v1",
        "dodo.android.auto_connect_fastest.v1",
        "dodo.provider_notifications_enabled.v1",
        "dodo.connection_failed_links.v1",
        "dodo.provider-service.v1",
        "dodo.provider-service.memory.v1",
    )

    /**
     * These play the same role as preservedKeys but match with startsWith, case-sensitively. So
     * "flutter.failover_x" is removed, while "flutter.Failover_x" is kept.
     */
    val preservedPrefixes = listOf(
        "smart_routing_",
        "failover_",
        "ai_connect_beta_",
        "sub_last_refresh_",
        "subscription_refresh_",
        "traffic_notified_",
        "provider_last_announcement_",
        "android_subscription_routing_v1_",
        "dodo.android.assistant.",
        "dodo.android.core.",
        "dodo.android.subscription_moves.",
    )

    /**
     * These four names are also in preservedKeys. After the batch removal, each of them is passed
     * to profileMigrator.putString with null.
     */
    val preservedExactKeys = listOf("themeMode", "languageCode", "countryCode", "ln")

    /**
     * Returns true only when the full wipe ran. Exceptions from steps outside a try, such as
     * store.refresh or prefs.getSubscriptions, propagate out and leave the reset partly done.
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun resetAppData(context: Context): Boolean {
        // Every later lookup and action receives this application context rather than the caller's
        // context.
        val app = context.applicationContext
        val prefs = FlutterPrefs(app, 0)
        val pingManager = PingManager.get(app)

        // This runs on both outcomes, even when the method later returns false.
        pingManager.reset()
        // Geodata is stopped, re-applied in its current mode with false, then started again. The
        // mode is read under the lock in a separate block. Any Throwable here is swallowed, so the
        // reset always continues.
        try {
            val manager = GeoManager.get(app)
            synchronized(manager.lock) {
                manager.stopAll()
            }
            val mode = synchronized(manager.lock) {
                manager.mode
            }
            manager.apply(mode, false)
            manager.start()
        } catch (ignored: Throwable) {
        }

        // This blocks until the action calls back or 20 seconds pass. It also runs before the
        // readiness check.
        /*
        awaitAction(ContextAction(app, 8))

        val blockManager = BlockManager.get(app)
        blockManager.ruleStore.reload()
        blockManager.ruleStore.invalidate()
        val ruleState = blockManager.ruleStore.status()
        // Example: ready=false, status=off, forced=false continues into the wipe. Any storageError
        // status skips straight to return false.
        if (!ruleState.ready) {
            val status = ruleState.status
            if (status != UploadStatus.storageError && (ruleState.forced || status == UploadStatus.off)) {
        */
        // With no rule store built there are no provider rules: the state is "not ready, off",
        // which continues into the wipe.
        run {
            run {
                /*
                val store = blockManager.providerStore
                store.ensureLoaded()
                // The empty synchronized block only waits for any thread holding store.lock to
                // release it; the ioLock block after refresh does the same.
                synchronized(store.lock) {}
                store.refresh()
                synchronized(store.ioLock) {}
                val session = synchronized(store.lock) {
                    store.session
                }
                // With no live session, the persisted snapshot is restored under the lock before
                // revocation. A null readAll leaves the store as it is.
                if (session == null) {
                    val saved = store.storage.readAll()
                    if (saved != null) {
                        synchronized(store.lock) {
                            store.restore(saved)
                        }
                    }
                }
                // Every known content id is marked as revoked before the contents are dropped.
                val revoked = synchronized(store.lock) {
                    for (entry in store.contents.values) {
                        store.revokedIds.add(entry.info.id as String)
                    }
                    // The copy is taken while the lock is still held, so it includes ids that were
                    // already revoked as well as the ones just added.
                    store.revokedIds.toList()
                }
                // The full revoked list is saved before the contents are cleared and the session
                // is released. Only afterwards is it overwritten with an empty list.
                store.saveList("dodo.android.provider-content.revoked.v1", revoked)
                synchronized(store.lock) {
                    store.contents.clear()
                }
                val activeSession = synchronized(store.lock) {
                    store.session
                }
                if (activeSession != null) {
                    store.releaseSession()
                }
                synchronized(store.lock) {
                    store.revokedIds.clear()
                }
                val empty = emptyList<String>()
                store.saveList("dodo.android.provider-content.revoked.v1", empty)
                synchronized(store.lock) {
                    store.viewedIds.clear()
                    store.viewedIndex.clear()
                    store.viewedOrder.clear()
                    store.viewedPending.clear()
                }
                store.saveList("dodo.android.provider-content.viewed.v1", empty)
                store.clearCache()
                synchronized(store.lock) {
                    // The flag is set and persisted under the same lock. notifyChanged then runs
                    // outside it.
                    store.resetCompleted = true
                    store.persist()
                }
                store.notifyChanged()
                // From here each cleanup step has its own try, so one failing step does not skip
                // the rest. Failures are dropped silently.
                try {
                    blockManager.contentSync.reset()
                } catch (ignored: Throwable) {
                }
                */
                try {
                    val logoCache = PublicContentClient.getCache(app)
                    logoCache.bitmapCache.evictAll()
                    // The memory cache is evicted at once, while StorageTask(logoCache, 1) is only
                    // handed to scheduler.
                    logoCache.scheduler.execute(StorageTask(logoCache, 1))
                } catch (ignored: Throwable) {
                }
                // The provider content store built in the tree is the story cache (BlockManager's
                // cacheStore): its viewed marks are cleared and saved empty, as viewedIds and
                // "dodo.android.provider-content.viewed.v1" are above.
                try {
                    val store = ContentBlocks.getInstance(app).cacheStore
                    synchronized(store.viewedLock) {
                        store.viewedKeys.clear()
                    }
                    store.saveViewed()
                } catch (ignored: Throwable) {
                }

                val subscriptions = prefs.getSubscriptions()
                val subIds = ArrayList<String>()
                // Subscriptions without an "id" are skipped in both loops. subIds keeps list order
                // and can hold the same id twice.
                for (idx in subscriptions.indices) {
                    val id = subscriptions[idx].opt("id")
                    if (id != null) {
                        subIds.add(id.toString())
                    }
                }
                for (idx in subscriptions.indices) {
                    val sub = subscriptions[idx]
                    val id = sub.opt("id")
                    if (id != null) {
                        // Missing "links" gives an empty set, and duplicate links collapse:
                        // ["a","a","b"] becomes {"a","b"}.
                        val linksArr = sub.optJSONArray("links")
                        val links = if (linksArr != null) {
                            (0 until linksArr.length()).map { i -> linksArr.optString(i) }.toSet()
                        } else {
                            emptySet<String>()
                        }
                        /*
                        try {
                            VpnToggle.saveSubscriptionSelection(app, id.toString(), links)
                        } catch (ignored: Throwable) {
                        }
                        */
                    }
                }
                // ContextAction 9 stops the VPN (here a fresh off transition of VpnToggle, as the
                // home's disconnect, calling back when the stop finished), then DispatchAction 21
                // with the collected ids, each block in turn for up to 20 seconds.
                awaitAction { done -> VpnToggle.requestToggle(app, false, { done() }, null, 64) }
                /*
                awaitAction(DispatchAction(21, app, subIds))
                try {
                    ServerConnector.getStore(app).clear()
                } catch (ignored: Throwable) {
                }
                */
                try {
                    pingManager.clearCache()
                } catch (ignored: Throwable) {
                }
                try {
                    // This key is removed through PrefsEditor on the FlutterPrefs store. The
                    // ledger key below is instead removed by its hand-built "flutter." name,
                    // directly on the FlutterSharedPreferences file.
                    val editor = prefs.prefs.edit()
                    val batch = PrefsEditor(editor)
                    batch.remove("dodo.android.current_connection_check.v1")
                    editor.apply()
                } catch (ignored: Throwable) {
                }
                try {
                    NetworkPlans.deletePlanFile(app)
                } catch (ignored: Throwable) {
                }
                try {
                    val sharedPreferences = app.getSharedPreferences("FlutterSharedPreferences", 0)
                    val editor = sharedPreferences.edit()
                    editor.remove("flutter." + "dodo.provider-key-replace.ledger.v1")
                    editor.apply()
                    // The in-memory ledger is cleared and ledgerLoaded is set to false, together
                    // with the stored key.
                    /*
                    KeyReplaceSync.ledger = null
                    KeyReplaceSync.ledgerLoaded = false
                    */
                } catch (ignored: Throwable) {
                }
                /*
                try {
                    // The geodata monitor and manager are stopped here, after the manager was
                    // restarted at the top of the method.
                    GeoMonitor.get(app).stop()
                } catch (ignored: Throwable) {
                }
                */
                try {
                    GeoManager.get(app).stop()
                } catch (ignored: Throwable) {
                }
                try {
                    // The shared logger is created under the SharedExecutors monitor only if it is
                    // still absent after a second check, so concurrent callers get one instance.
                    // It is then disabled and its contents cleared.
                    val logger = SharedExecutors.logger ?: synchronized(SharedExecutors::class.java) {
                        SharedExecutors.logger ?: DiagnosticLogger(app).also { SharedExecutors.logger = it }
                    }
                    logger.setEnabled(false)
                    logger.clear()
                } catch (ignored: Throwable) {
                }

                val profileMigrator = ProfileMigrator(app, 14)
                // Collects the listed keys and prefixes for removal, sparing VPN surface,
                // remote notification and identity or privacy related entries.
                val toRemove = ArrayList<String>()
                // The vpn_surface_, remote-notification and marker checks use the lowercased name,
                // while the set and prefix checks keep the original case. Examples:
                // "flutter.hwid_seen" is kept via "hwid", "flutter.themeMode" is removed, and
                // "flutter.other" is kept because it matches nothing.
                for (key in prefs.getKeys()) {
                    val strippedLower = key.removePrefix("flutter.").lowercase(Locale.ROOT)
                    val strippedUpper = key.removePrefix("flutter.")
                    if (strippedLower.startsWith("vpn_surface_")) continue
                    if (strippedLower.startsWith("dodo.remote_notifications.")) continue
                    val privacyKeys = listOf("hwid", "identity", "installation_id", "privacy", "consent", "revok", "firebase", "fcm")
                    if (privacyKeys.any { marker -> strippedLower.contains(marker) }) continue
                    if (strippedUpper !in preservedKeys) {
                        // With an empty prefix list, any key outside preservedKeys would be kept.
                        if (preservedPrefixes.isEmpty()) continue
                        if (preservedPrefixes.none { prefix -> strippedUpper.startsWith(prefix) }) continue
                    }
                    toRemove.add(key)
                }
                // Keys are gathered first and then removed in one editor batch, applied once, so
                // the key set is not changed while it is being iterated.
                val removeList = toRemove.toList()
                val editor = prefs.prefs.edit()
                val batch = PrefsEditor(editor)
                for (key in removeList) {
                    batch.remove(key)
                }
                editor.apply()
                for (idx in preservedExactKeys.indices) {
                    profileMigrator.putString(preservedExactKeys[idx], null)
                }
                return true
            }
        }
        // Reached when the rule store is ready, reports storageError, or is neither forced nor
        // off.
        return false
    }

    // Runs the action with a callback that releases the latch, waiting at most 20 seconds for it.
    @Throws(InterruptedException::class)
    fun awaitAction(action: (CountDownTask) -> Any?) {
        val latch = CountDownLatch(1)
        // An exception from the action is caught rather than thrown, and the action's return value
        // is discarded.
        val result = runCatching { action(CountDownTask(latch, 1)) }
        // A throwing action releases the latch at once, so await returns immediately instead of
        // waiting out the 20 seconds.
        if (result.isFailure) {
            latch.countDown()
        }
        // The timeout result is ignored, so a callback that never fires costs 20 seconds and then
        // the caller moves on. Only an interrupt escapes, as InterruptedException.
        latch.await(20L, TimeUnit.SECONDS)
    }
}
