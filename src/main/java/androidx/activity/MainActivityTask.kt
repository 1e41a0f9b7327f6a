/*
 * Runs one of many small MainActivity jobs, chosen by a numeric id, so one Runnable type can be
 * posted to the UI thread, the activity's background executor or a delayed view queue. Some ids
 * queue others: 4 may post 8 to the UI thread and always queues 26 on the background executor, and
 * 25 queues 6. Most branches wrap singleton calls in runCatching, so a failure in one subsystem is
 * swallowed and the remaining steps still run. Any id not listed, negative or above 28, falls
 * through to the subscription-refresh eligibility check.
 */
package androidx.activity

import android.net.Uri
import android.net.VpnService
import androidx.core.content.edit

import actions.InitialValueProvider
import app.dodo.dalnetro.BatchRunnable
import app.dodo.dalnetro.HomeRoute
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.StateUpdateRunnable
import app.dodo.dalnetro.ToggleTask
import app.dodo.dalnetro.geo.GeoCache
import app.dodo.dalnetro.geo.GeoDataUtil
import app.dodo.dalnetro.geo.GeoMonitor
import app.dodo.dalnetro.geo.GeoRules
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.ui.LocalizedStrings
import autoconnect.AutoConnectModes
import callbacks.CallbackAdapter
import app.diagnostics.DiagnosticsActionTask
import app.directory.BackendDirectory
import app.directory.FallbackFetcher
import app.directory.HttpFetcher
import engine.EngineBootstrap
import engine.EngineController
import engine.RouteScope
import engine.SubscriptionCache
import app.layout.KeyReplaceSync
import notifications.PermissionBridge
import actions2.RemoteNotificationManager
import providers.DiagnosticsProvider
import app.vpn.VpnTaskRunner
import app.storage.FlutterPrefs
import storage.FlutterPrefsEditor
import app.subscription.ProviderUtils
import app.tasks.TaskRunnable

/**
 * taskId only picks the branch in run. The task keeps no state of its own, so every run works on
 * the activity's current state.
 */
class MainActivityTask(val taskId: Int, val activity: MainActivity) : Runnable {
    override fun run() {
        val f = activity
        when (taskId) {
            0 -> {
                f.invalidateOptionsMenu()
            }
            1 -> {
                f.refreshPingResults()
            }
            2 -> {
                f.updateHomeState()
            }
            3 -> {
                f.scheduleStartupCheck()
            }
            4 -> {
                // Records the live permission as authorized or denied, then saves, syncs and reads
                // isEnabled. Any exception along the way yields false, so the hint is also shown
                // when the check cannot finish.
                val enabled = runCatching {
                    val manager = RemoteNotificationManager.Companion.getInstance(f)
                    manager.permissionStatus = if ((manager.permissionSource.value as PermissionBridge).hasPermission()) "authorized" else "denied"
                    manager.save()
                    // This has its own runCatching, so a failed refresh does not skip sync or the
                    // enabled check.
                    runCatching { PermissionBridge.refresh(manager.permissionSource.value as PermissionBridge) }
                    manager.sync()
                    manager.isEnabled()
                }.getOrDefault(false)
                if (!enabled) {
                    f.runOnUiThread(androidx.activity.MainActivityTask(taskId = 8, activity = f))
                }
                // Task 26 is queued whatever the outcome, so the notification UI state is
                // refreshed in both cases.
                f.backgroundExecutor.execute(androidx.activity.MainActivityTask(taskId = 26, activity = f))
            }
            5 -> {
                f.refreshExcludedApps()
            }
            6 -> {
                val manager = RemoteNotificationManager.Companion.getInstance(f)
                // Loads the saved state. On the first load it marks the manager initialized and
                // syncs once, so later runs skip that sync.
                runCatching {
                    manager.load()
                    if (!manager.initialized) {
                        manager.initialized = true
                        manager.sync()
                    }
                }
                // Ready needs permitted, initialized and not muted together. An exception counts
                // as not ready.
                val ready = runCatching { manager.permitted && manager.initialized && !manager.muted }.getOrDefault(false)
                f.runOnUiThread(ToggleTask(f, ready, 2))
            }
            7 -> {
                f.refreshPingResults()
            }
            8 -> {
                f.showToast(KeyReplaceSync.localize("notifications_enable_hint", LanguageSettings.getCurrentOption(f).languageCode))
            }
            9 -> f.refreshPingResults()
            10 -> f.refreshPingResults()
            11 -> f.refreshPingResults()
            12 -> {
                // Starts only from DISCONNECTED and only when the app is unlocked, so a session
                // that is connecting or connected is never restarted here.
                if (f.getConnectionState() == ConnectionState.DISCONNECTED && !f.isAppLocked()) {
                    f.requestVpnStart()
                }
            }
            13 -> f.refreshPingResults()
            14 -> f.refreshPingResults()
            15 -> f.refreshPingResults()
            16 -> {
                if (f.getScreen() == HomeRoute.HOME) {
                    runCatching { androidx.compose.ui.focus.v_2.b(f.homeFocusRequester) }
                }
            }
            17 -> {
                // Stops early once the activity is finishing or destroyed, because this branch may
                // post delayed work on its window.
                if (f.isFinishing || f.isDestroyed) return
                val sub = f.getSubscription() ?: return
                val prefs = f.getSharedPreferences("FlutterSharedPreferences", 0)
                if (f.getConnectionState() == ConnectionState.DISCONNECTED) {
                    // A Boolean stored for the launch preference wins. If it is absent or of
                    // another type, any subscription whose subscription-autoconnect directive is a
                    // true value turns auto-connect on.
                    val autoConnectEnabled = prefs.all["flutter.dodo.android.auto_connect_on_launch.v1"] as? Boolean
                    val hasAutoConnect = autoConnectEnabled ?: sub.subscriptions.map { it.directives }.any { directives ->
                        ProviderUtils.isTrueValue(directives["subscription-autoconnect"])
                    }
                    // VpnService.prepare returns null only when VPN consent is already granted, so
                    // auto-connect never opens the system consent dialog.
                    if (hasAutoConnect && VpnService.prepare(f) == null) {
                        val bestConfig = MainActivity.resolveAutoConnectSubscription(sub) ?: return
                        val autoConnectFastest = prefs.all["flutter.dodo.android.auto_connect_fastest.v1"] as? Boolean
                        // The mode's ordinal picks the path: 0 starts directly, 1 searches for the
                        // fastest server, 2 picks a random one.
                        when (AutoConnectModes.resolve(autoConnectFastest, bestConfig.directives).ordinal) {
                            2 -> {
                                // The pick is random among the servers that pass the current
                                // filter. If none pass, the current selection stays and the VPN
                                // still starts.
                                val best = bestConfig.filterServers(f.getServerFilter()).takeIf { it.isNotEmpty() }?.random()
                                if (best != null) f.selectServer(bestConfig, best)
                                f.requestVpnStart()
                            }
                            1 -> {
                                // With zero or one server there is nothing to compare, so no ping
                                // search is run.
                                if (bestConfig.servers.size < 2) {
                                    f.requestVpnStart()
                                } else {
                                    // A fresh token is stored on the activity and the same object
                                    // is handed to the runner. This ties the search to the current
                                    // auto-connect attempt.
                                    val token = Any()
                                    f.autoConnectToken = token
                                    f.showToast(LocalizedStrings.translate(LanguageSettings.getCurrentOption(f).languageCode, "autoConnectFastestSearching"))
                                    val startMs = System.currentTimeMillis()
                                    val onPingFinished = VpnTaskRunner(f, token, startMs, bestConfig, 1)
                                    f.pingSubscription(bestConfig, true, CallbackAdapter(8, onPingFinished))
                                    // The runner is reached both from the ping callback and from
                                    // this 15 000 ms post on the decor view, so the search does
                                    // not wait on the ping alone.
                                    f.window.decorView.postDelayed(TaskRunnable(27, onPingFinished), 15_000L)
                                }
                            }
                            0 -> f.requestVpnStart()
                            else -> throw NoWhenBranchMatchedException()
                        }
                    }
                }
            }
            18 -> {
                // Shuts down diagnostics, the engine and the geo monitor, each in its own
                // runCatching so one failure does not block the others.
                runCatching {
                    val runner = DiagnosticsProvider.getInstance(f)
                    // Under the runner's lock it clears the active flag and the current task
                    // before persisting and restoring, so those steps see the cleared state.
                    synchronized(runner.lock) {
                        runner.active = false
                        runner.currentTask = null
                        runner.persistState()
                        runner.restoreState()
                    }
                }
                runCatching {
                    val scheduler = EngineController.Companion.getInstance(f)
                    // running is cleared before the watchdog and worker stop. The monitor stop is
                    // wrapped again so its failure is ignored.
                    scheduler.running = false
                    scheduler.watchdog.cancel()
                    scheduler.probeWorker.stop()
                    runCatching { scheduler.monitor.stop() }
                }
                runCatching {
                    val monitor = GeoMonitor.Companion.getInstance(f)
                    synchronized(monitor.lock) {
                        // Bumping the generation and flagging the in-flight request both happen
                        // under one lock, so they change together.
                        monitor.generation++
                        monitor.inFlight?.cancelled = true
                    }
                }
            }
            19 -> f.refreshPingResults()
            20 -> f.checkCurrentConnection()
            21 -> {
                if (!f.isAppLocked()) EngineBootstrap.start(f, false, InitialValueProvider(5))
            }
            22 -> {
                // Restarts what id 18 stops: it queues a diagnostics action, relaunches the engine
                // and refreshes geo data.
                runCatching {
                    val runner = DiagnosticsProvider.getInstance(f)
                    runner.enqueue(DiagnosticsActionTask(runner, 0))
                }
                runCatching {
                    val scheduler = EngineController.Companion.getInstance(f)
                    // The profiles are read once and the same list feeds both updateProfiles and
                    // launch.
                    val subKey = f.getProfileRepository().getProfiles()
                    scheduler.running = true
                    scheduler.updateProfiles(subKey, true)
                    val worker = scheduler.probeWorker
                    // The worker is enabled and rescheduled under its lock, and wake is called
                    // after the lock is released.
                    synchronized(worker.lock) {
                        worker.enabled = true
                        worker.rescheduleLocked()
                    }
                    worker.wake()
                    runCatching { scheduler.probeWorker.start() }
                    runCatching { scheduler.monitor.start() }
                    scheduler.launch(subKey, true)
                }
                runCatching { GeoDataUtil.refresh(f) }
            }
            23 -> {
                if (!f.isFinishing && !f.isDestroyed && !f.isAppLocked()) {
                    f.backgroundExecutor.execute(ToggleTask(f, true, 7))
                }
            }
            24 -> {
                runCatching {
                    // Deletes the stored engine entry only if it is present, then clears the geo
                    // cache. After that it restarts the engine like id 22, but resets the probe
                    // worker instead of enabling it, and finally reloads the backend directory.
                    val flutterPreferencesStore = FlutterPrefs(f, 0)
                    if (flutterPreferencesStore.getKeys().contains("dodo.android.core.engine.v1")) {
                        flutterPreferencesStore.prefs.edit { FlutterPrefsEditor(this).remove("dodo.android.core.engine.v1") }
                    }
                }
                runCatching { GeoCache.Companion.getInstance(f).clear() }
                runCatching {
                    val scheduler = EngineController.Companion.getInstance(f)
                    val subKey = f.getProfileRepository().getProfiles()
                    scheduler.running = true
                    scheduler.updateProfiles(subKey, true)
                    runCatching { scheduler.probeWorker.reset() }
                    runCatching { scheduler.probeWorker.start() }
                    runCatching { scheduler.monitor.start() }
                    scheduler.launch(subKey, true)
                }
                runCatching { GeoDataUtil.refresh(f) }
                runCatching { BackendDirectory.Companion.getInstance(f).load(FallbackFetcher(HttpFetcher(), InitialValueProvider(16))) }
            }
            25 -> {
                // Skipped while finishing, so no notification work is queued for an activity on
                // its way out.
                if (!f.isFinishing) f.backgroundExecutor.execute(androidx.activity.MainActivityTask(taskId = 6, activity = f))
            }
            26 -> {
                // Each read has its own fallback: 0 failures, not enabled, remote notifications
                // enabled.
                val manager = runCatching { RemoteNotificationManager.Companion.getInstance(f) }.getOrNull()
                val failed = runCatching { manager?.getFailureCount() ?: 0 }.getOrDefault(0)
                val anyEnabled = runCatching { manager?.isEnabled() ?: false }.getOrDefault(false)
                // The != false test treats a missing manager or a missing key as enabled. For
                // example, a null manager gives null != false, which is true.
                val remoteEnabled = runCatching { manager?.settings?.getBoolean("dodo.provider_notifications_enabled.v1") != false }.getOrDefault(true)
                f.runOnUiThread(StateUpdateRunnable(f, failed, anyEnabled, remoteEnabled))
            }
            27 -> f.scheduleStartupCheck()
            28 -> f.refreshPingResults()
            else -> {
                val now = System.currentTimeMillis()
                val keys = runCatching { f.getProfileRepository().getProfiles() }.getOrDefault(emptyList())
                val eligible = keys.filter { key ->
                    if (key.url.isEmpty() || key.url.startsWith("vless://")) return@filter false
                    val scheme = runCatching { Uri.parse(key.url).scheme }.getOrNull()
                    if (scheme != "http" && scheme != "https") return@filter false
                    val refreshInfo = key.refreshInfo
                    // The last refresh time comes from refreshInfo when there is one, otherwise
                    // from preferences stored as Long or Int. Any other type counts as never
                    // refreshed.
                    val last = if (refreshInfo != null) refreshInfo.lastRefresh() else f.getSharedPreferences("FlutterSharedPreferences", 0).let { prefs ->
                        when (val it = prefs.all["flutter.sub_last_refresh_${key.id}"]) {
                            is Long -> it
                            is Int -> it.toLong()
                            else -> null
                        }
                    }
                    // The interval in hours defaults to 1. For example, 6 hours gives 21 600 000
                    // ms, and 0 hours makes every profile with a recorded time overdue.
                    val interval = (key.refreshIntervalHours ?: 1).toLong() * 3_600_000L
                    val timedOut = last == null || now - last >= interval

                    val lastPingTime = f.lastRefreshAttempts[key.id]
                    // At least 300 000 ms (5 minutes) must have passed since the last attempt
                    // recorded for this profile id.
                    val pingTimedOut = lastPingTime == null || now - lastPingTime >= 300_000L

                    // A non-null cache lookup against the engine's current config under the ALL
                    // route scope excludes the profile. Exceptions count as no hit.
                    val isRefreshing = runCatching {
                        val parsed = SubscriptionCache.requestFor(key)
                        val subService = f.engineState.value
                        val eventHandler = synchronized(subService.lock) { subService.config }
                        SubscriptionCache.lookup(parsed, eventHandler, GeoRules.forScope(RouteScope.ALL)) != null
                    }.getOrDefault(false)

                    // Example: last refresh 2 h ago, 1 h interval, no attempt in the last 5
                    // minutes and no cache hit makes the profile eligible.
                    timedOut && pingTimedOut && !isRefreshing
                }
                // The filtering runs here, and only the resulting list is handed to the UI thread.
                f.runOnUiThread(BatchRunnable(eligible, f))
            }
        }
    }
}
