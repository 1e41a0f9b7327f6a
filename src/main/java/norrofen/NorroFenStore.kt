/*
 * Keeps the VPN start/stop transition record in the Flutter shared-preferences file, so that the
 * app, a home-screen widget and a quick-settings tile agree on what the VPN is doing. Each start
 * or stop request stamps a new generation number into both the transition keys and a latest-intent
 * key. Later calls, such as phase updates, terminal results and cleanup, act only while their
 * generation still matches, so a superseded request can't overwrite a newer one. Every
 * read-check-write on those keys runs under LOCK and uses commit(). resolveSurfaceState merges the
 * stored record with whether the v2ray service is really running and drops stale or finished
 * transitions, and refreshVpnSurfaces pushes the result to the widget and the tile.
 */
package norrofen

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.service.quicksettings.TileService
import android.util.Log
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.qs.QuickVpnTileService
import app.dodo.dalnetro.widget.QuickVpnWidgetProvider
import clock.Clock
import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs
import java.util.HashSet

object NorroFenStore {
    /**
     * Monitor held around every read-check-write of the transition and generation keys, so a
     * generation check and the edit that depends on it can't interleave with another thread's. It
     * is a JVM monitor, so it is reentrant: completeTransitionIfMatches calls getPendingTransition
     * while already holding it. It only orders threads within this process.
     */
    val LOCK = Any()

    /**
     * Records a new start or stop request and returns its generation, which later calls pass back
     * to update or close this transition. The record begins in phase PENDING, with any earlier
     * terminal result removed. Both generation keys are set to the new value, which marks this
     * request as the latest intent.
     */
    fun startTransition(
        context: Context,
        backend: String?,
        starting: Boolean,
        requiresRestart: Boolean,
    ): Long {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val generation =
            synchronized(LOCK) {
                val now = System.currentTimeMillis()
                // The generation is the current time, but always greater than any generation
                // already stored. It therefore rises strictly even for two calls in the same
                // millisecond or after the clock moves back. Example: now = 5000 with a stored
                // generation of 5000 gives 5001; now = 9000 with a stored 5000 gives 9000.
                val generation =
                    maxOf(
                        now,
                        maxOf(
                            prefs.getLong("flutter.vpn_surface_transition_generation", 0L),
                            prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L),
                        ) + 1L,
                    )
                // commit() rather than apply() makes the write finish before the lock is released,
                // so the next caller's read of the generation keys sees it.
                prefs
                    .edit()
                    .putString(
                        "flutter.vpn_surface_transition",
                        if (starting) ProtocolEntry.STARTING.value else ProtocolEntry.STOPPING.value,
                    ).putLong("flutter.vpn_surface_transition_started_at_ms", now)
                    .putLong("flutter.vpn_surface_transition_generation", generation)
                    .putLong("flutter.vpn_surface_latest_intent_generation", generation)
                    .remove("flutter.vpn_surface_terminal_generation")
                    .remove("flutter.vpn_surface_terminal_desired_running")
                    .remove("flutter.vpn_surface_terminal_success")
                    .putBoolean("flutter.vpn_surface_transition_requires_restart", requiresRestart)
                    .putString("flutter.vpn_surface_transition_phase", TransitionPhase.PENDING.value)
                    .apply {
                        // A null or blank backend removes the key instead of storing an empty
                        // value, so readers get null.
                        if (backend.isNullOrBlank()) {
                            remove("flutter.vpn_surface_transition_backend")
                        } else {
                            putString("flutter.vpn_surface_transition_backend", backend)
                        }
                    }.commit()
                generation
            }
        // Runs outside the lock; refreshVpnSurfaces takes the lock itself only if
        // resolveSurfaceState has to drop a transition.
        refreshVpnSurfaces(context)
        return generation
    }

    /**
     * Drops the transition for generation only while it is both the current transition and the
     * latest intent and its phase is PREPARING; a non-positive generation is rejected up front.
     * Returns whether the keys were removed, and refreshes the widget and tile only in that case.
     */
    fun clearPreparingTransition(
        context: Context,
        generation: Long,
    ): Boolean {
        if (generation <= 0L) return false
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val cleared =
            synchronized(LOCK) {
                if (prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L) !=
                    generation ||
                    prefs.getLong("flutter.vpn_surface_transition_generation", 0L) !=
                    generation
                ) {
                    return@synchronized false
                }
                val phaseName = prefs.getString("flutter.vpn_surface_transition_phase", null)
                // Any phase other than PREPARING leaves the record in place and returns false.
                if (TransitionPhase.findStatusByName(phaseName) != TransitionPhase.PREPARING) {
                    return@synchronized false
                }
                removeTransitionIfCurrent(prefs, generation)
            }
        if (cleared) {
            refreshVpnSurfaces(appContext)
        }
        return cleared
    }

    /**
     * Queues removal of every last-selection key into the caller's editor without committing, so
     * these removals land in the same commit as the caller's other edits.
     */
    fun clearLastSelection(editor: SharedPreferences.Editor) {
        editor
            .remove("flutter.last_android_vpn_backend")
            .remove("flutter.last_android_vpn_source_link")
            .remove("flutter.last_android_vpn_subscription_id")
            .remove("flutter.last_v2ray_config_json")
            .remove("flutter.last_v2ray_remark")
            .remove("flutter.last_blocked_apps_json")
            .remove("flutter.last_amneziawg_config")
            .remove("flutter.last_amneziawg_server_name")
            .remove("flutter.last_ralsavo_config_json")
            .remove("flutter.last_ralsavo_server_name")
    }

    /**
     * Removes the transition for generation if it is still the current one. Unlike
     * clearPreparingTransition, it ignores the phase and the latest intent, and it does not
     * refresh the widget or tile.
     */
    fun clearTransitionForGeneration(
        context: Context,
        generation: Long,
    ) {
        val prefs = context.applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        synchronized(LOCK) {
            removeTransitionIfCurrent(prefs, generation)
        }
    }

    /**
     * Removes the six transition keys only when the stored transition generation equals
     * generation, and returns commit()'s result, or false on a mismatch. It leaves the
     * latest-intent and terminal keys untouched, so a newer intent number survives the cleanup. It
     * takes no lock itself; every caller here holds LOCK around it.
     */
    fun removeTransitionIfCurrent(
        prefs: SharedPreferences,
        generation: Long,
    ): Boolean {
        if (prefs.getLong("flutter.vpn_surface_transition_generation", 0L) != generation) {
            return false
        }
        return prefs
            .edit()
            .remove("flutter.vpn_surface_transition")
            .remove("flutter.vpn_surface_transition_backend")
            .remove("flutter.vpn_surface_transition_started_at_ms")
            .remove("flutter.vpn_surface_transition_generation")
            .remove("flutter.vpn_surface_transition_requires_restart")
            .remove("flutter.vpn_surface_transition_phase")
            .commit()
    }

    /**
     * Moves a pending transition to phase only while it is still the one the caller started. It
     * must be the latest intent with this generation, not be stale, want the same running state
     * and, when backend is given, name the same backend; a null backend skips the backend check.
     * Returns true whenever those checks pass.
     */
    fun completeTransitionIfMatches(
        context: Context,
        generation: Long,
        desiredRunning: Boolean,
        backend: String?,
        phase: TransitionPhase,
        clock: Clock,
    ): Boolean {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        synchronized(LOCK) {
            // getPendingTransition locks LOCK again, which the reentrant monitor allows. It also
            // deletes a stale or superseded record before returning null.
            val pending = getPendingTransition(context, generation)
            if (pending == null ||
                pending.desiredRunning != desiredRunning ||
                (backend != null && pending.backend != backend)
            ) {
                return false
            }
            // The clock is invoked before the phase write, and its result is not used.
            clock.invoke()
            // Re-reads the generation before writing, so only the matching transition's phase
            // changes. Under the lock it still equals what getPendingTransition just checked.
            if (prefs.getLong("flutter.vpn_surface_transition_generation", 0L) == generation) {
                prefs
                    .edit()
                    .putString("flutter.vpn_surface_transition_phase", phase.value)
                    .commit()
            }
            return true
        }
    }

    /**
     * Stores the final outcome of the request with this generation, but only while it is still the
     * latest intent, so a late result from a superseded request is dropped.
     */
    fun recordTerminalState(
        context: Context,
        generation: Long,
        desiredRunning: Boolean,
        success: Boolean,
    ) {
        val prefs = context.applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        synchronized(LOCK) {
            if (prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L) !=
                generation
            ) {
                return@synchronized
            }
            // The terminal keys and, when the transition is also current, the removal of the
            // transition keys go into one editor and one commit. A reader therefore never sees the
            // terminal result alongside a leftover transition for the same generation.
            val transactionRemoval = prefs.edit()
            transactionRemoval
                .putLong("flutter.vpn_surface_terminal_generation", generation)
                .putBoolean("flutter.vpn_surface_terminal_desired_running", desiredRunning)
                .putBoolean("flutter.vpn_surface_terminal_success", success)
            if (prefs.getLong("flutter.vpn_surface_transition_generation", 0L) ==
                generation
            ) {
                transactionRemoval
                    .remove("flutter.vpn_surface_transition")
                    .remove("flutter.vpn_surface_transition_backend")
                    .remove("flutter.vpn_surface_transition_started_at_ms")
                    .remove("flutter.vpn_surface_transition_generation")
                    .remove("flutter.vpn_surface_transition_requires_restart")
                    .remove("flutter.vpn_surface_transition_phase")
            }
            transactionRemoval.commit()
        }
    }

    /**
     * Returns the stored transition as a PendingNorroFenCommand. It returns null when none is
     * stored, the action name is not recognised, the generation is not positive, the record is
     * superseded or stale, or it differs from expectedGeneration. A null expectedGeneration
     * accepts whatever generation is current.
     */
    fun getPendingTransition(
        context: Context,
        expectedGeneration: Long?,
    ): PendingNorroFenCommand? {
        val prefs = context.applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        return synchronized(LOCK) {
            val pendingAction =
                ProtocolEntry.findProtocolByName(
                    prefs.getString("flutter.vpn_surface_transition", null),
                )
            if (pendingAction == null) return@synchronized null
            val generation = prefs.getLong("flutter.vpn_surface_transition_generation", 0L)
            if (generation <= 0L) return@synchronized null
            // A missing latest-intent key defaults to the transition's own generation, so a record
            // without it is treated as the latest.
            val latestGeneration =
                prefs.getLong(
                    "flutter.vpn_surface_latest_intent_generation",
                    generation,
                )
            // A newer intent exists, so this transition can never complete; it is deleted here
            // rather than left for later readers.
            if (generation != latestGeneration) {
                removeTransitionIfCurrent(prefs, generation)
                return@synchronized null
            }
            // A mismatch with the caller's generation returns null without deleting, because the
            // stored record is still the valid latest one.
            if (expectedGeneration != null && generation != expectedGeneration) {
                return@synchronized null
            }
            val startedAt = prefs.getLong("flutter.vpn_surface_transition_started_at_ms", 0L)
            val age = System.currentTimeMillis() - startedAt
            // Transitions older than five minutes are treated as stale.
            if (startedAt <= 0L || age < 0L || age > 300000L) {
                removeTransitionIfCurrent(prefs, generation)
                return@synchronized null
            }
            // desiredRunning is true only for STARTING. preparingBackend carries the stored
            // requires-restart flag, and phase comes from the stored phase name.
            PendingNorroFenCommand(
                desiredRunning = pendingAction == ProtocolEntry.STARTING,
                generation = generation,
                backend = prefs.getString("flutter.vpn_surface_transition_backend", null),
                preparingBackend = prefs.getBoolean("flutter.vpn_surface_transition_requires_restart", false),
                phase =
                    TransitionPhase.findStatusByName(
                        prefs.getString("flutter.vpn_surface_transition_phase", null),
                    ),
            )
        }
    }

    /**
     * Checks that the last selection came from sourceLink, comparing both sides trimmed. A blank
     * subscriptionId accepts any stored subscription; otherwise the trimmed ids must be equal.
     * Example: a stored source " a " with sourceLink "a" and a blank subscriptionId returns true.
     */
    fun selectionMatches(
        prefs: SharedPreferences,
        sourceLink: String,
        subscriptionId: String,
    ): Boolean {
        val lastSource = prefs.getString("flutter.last_android_vpn_source_link", null)?.trim().orEmpty()
        val lastSubscription = prefs.getString("flutter.last_android_vpn_subscription_id", null)?.trim().orEmpty()
        if (lastSource != sourceLink.trim()) return false
        return subscriptionId.isBlank() || lastSubscription == subscriptionId.trim()
    }

    /**
     * Recomputes and persists the surface state first, then redraws the widgets and asks the tile
     * to update, so both run after the stored flags change.
     */
    fun refreshVpnSurfaces(context: Context) {
        val appContext = context.applicationContext
        resolveSurfaceState(appContext, persist = true)
        // Each surface update sits in its own runCatching, so an exception from the widget update
        // is swallowed and does not stop the tile request.
        runCatching {
            val appContext2 = appContext.applicationContext
            val manager = AppWidgetManager.getInstance(appContext2)
            val widgetIds =
                manager.getAppWidgetIds(ComponentName(appContext2, QuickVpnWidgetProvider::class.java))
            AppUiHelpers.updateQuickVpnWidgets(appContext2, manager, widgetIds)
        }
        runCatching {
            val tile = ComponentName(appContext, QuickVpnTileService::class.java)
            // requestListeningState asks the system to start listening on the tile so it can
            // redraw from the updated state.
            TileService.requestListeningState(appContext, tile)
        }
    }

    /**
     * Starts a stop transition because a subscription is being deleted, and clears whichever
     * stored selections belong to that subscription. Returns the new generation, or 0 when
     * requireAllowedSourceMatch is set and neither selection belongs to the subscription. In that
     * case nothing is written and nothing is refreshed.
     */
    fun stopForSubscriptionDeletion(
        context: Context,
        subscriptionId: String,
        allowedSourceLinks: Set<String>,
        requireAllowedSourceMatch: Boolean,
    ): Long {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val generation =
            synchronized(LOCK) {
                val now = System.currentTimeMillis()
                // Uses the same strictly rising generation rule as startTransition.
                val generation =
                    maxOf(
                        now,
                        maxOf(
                            prefs.getLong("flutter.vpn_surface_transition_generation", 0L),
                            prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L),
                        ) + 1L,
                    )
                // Takes the active backend as the one the stop applies to, falling back to the
                // last selected backend when none is active.
                val activeBackend =
                    prefs.getString(
                        "flutter.active_android_vpn_backend",
                        prefs.getString("flutter.last_android_vpn_backend", null),
                    )
                val lastSelectionSubscription = prefs.getString("flutter.last_android_vpn_subscription_id", null)?.trim().orEmpty()
                val lastSelectionSource = prefs.getString("flutter.last_android_vpn_source_link", null)?.trim().orEmpty()
                val selectedServerLink = prefs.getString("flutter.last_server_link", null)?.trim().orEmpty()
                val selectedServerSubscription = prefs.getString("flutter.last_server_subscription_id", null)?.trim().orEmpty()
                val allowedSources = allowedSourceLinks.mapTo(HashSet()) { it.trim() }
                // The server selection matches by subscription id when one is stored, and
                // otherwise by whether its link is among the allowed source links.
                val selectionMatchesSubscription =
                    if (selectedServerSubscription.isNotEmpty()) {
                        selectedServerSubscription == subscriptionId.trim()
                    } else {
                        allowedSources.contains(selectedServerLink)
                    }
                // The last VPN selection is matched by its own subscription id first, then by its
                // own source link. Only when both are empty does it fall back to the server link.
                // Example: an empty subscription id and source link "s1" with allowedSourceLinks
                // {" s1 "} matches, because the allowed links are trimmed first.
                val lastSelectionMatchesSubscription =
                    if (lastSelectionSubscription.isNotEmpty()) {
                        lastSelectionSubscription == subscriptionId.trim()
                    } else if (lastSelectionSource.isNotEmpty()) {
                        allowedSources.contains(lastSelectionSource)
                    } else {
                        allowedSources.contains(selectedServerLink)
                    }
                // Without requireAllowedSourceMatch, the stop is recorded even when nothing
                // matches; either way, only the matching selections are cleared.
                if (requireAllowedSourceMatch && !selectionMatchesSubscription && !lastSelectionMatchesSubscription) {
                    return@synchronized 0L
                }
                // Unlike startTransition, the record starts in phase PREPARING, so
                // clearPreparingTransition can drop it, and it never asks for a restart. The
                // selection clearing goes into the same commit.
                prefs
                    .edit()
                    .putLong("flutter.vpn_surface_latest_intent_generation", generation)
                    .putString("flutter.vpn_surface_transition", ProtocolEntry.STOPPING.value)
                    .putLong("flutter.vpn_surface_transition_started_at_ms", now)
                    .putLong("flutter.vpn_surface_transition_generation", generation)
                    .putBoolean("flutter.vpn_surface_transition_requires_restart", false)
                    .putString("flutter.vpn_surface_transition_phase", TransitionPhase.PREPARING.value)
                    .remove("flutter.vpn_surface_terminal_generation")
                    .remove("flutter.vpn_surface_terminal_desired_running")
                    .remove("flutter.vpn_surface_terminal_success")
                    .apply {
                        if (activeBackend.isNullOrBlank()) {
                            remove("flutter.vpn_surface_transition_backend")
                        } else {
                            putString("flutter.vpn_surface_transition_backend", activeBackend)
                        }
                        if (lastSelectionMatchesSubscription) clearLastSelection(this)
                        if (selectionMatchesSubscription) {
                            remove("flutter.last_server_link")
                                .remove("flutter.last_server_subscription_id")
                            Log.i(
                                "SampleVpnIntent",
                                "selection_clear reason=subscription_deletion generation=$generation",
                            )
                        }
                    }.commit()
                generation
            }
        // Only a real generation triggers a refresh, since the 0 result left the preferences
        // unchanged.
        if (generation > 0L) refreshVpnSurfaces(appContext)
        return generation
    }

    /**
     * Builds the state shown by the widget and tile from whether the v2ray service is running plus
     * the stored transition. With persist set, it writes the running flag and active backend back
     * to both preference files. It may delete a stale or finished transition on the way, and it
     * starts over if another writer changed the transition first.
     */
    fun resolveSurfaceState(
        context: Context,
        persist: Boolean,
    ): NorroFenState {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // A failure to query the service counts as not running.
        val service = runCatching { V2rayController.isV2rayRunning(appContext) }.getOrDefault(false)
        val runningNames =
            buildList {
                if (service) add("v2ray")
            }
        val storedBackend = prefs.getString("flutter.active_android_vpn_backend", null)
        // The stored active backend is kept only if it is actually running; otherwise the first
        // running backend is used, and null means nothing is running.
        val actual =
            storedBackend
                ?.takeIf { it in runningNames }
                ?: runningNames.firstOrNull()
        val backend =
            actual
        val intentNames = emptyList<String>()
        val pendingIntentBackend =
            storedBackend
                ?.takeIf { it in intentNames }
                ?: intentNames.firstOrNull()

        val action =
            ProtocolEntry.findProtocolByName(
                prefs.getString("flutter.vpn_surface_transition", null),
            )
        val transitionBackend = prefs.getString("flutter.vpn_surface_transition_backend", null)
        val startedAt = prefs.getLong("flutter.vpn_surface_transition_started_at_ms", 0L)
        var generation = prefs.getLong("flutter.vpn_surface_transition_generation", 0L)
        val transitionPhase =
            TransitionPhase.findStatusByName(
                prefs.getString("flutter.vpn_surface_transition_phase", null),
            )
        val now = System.currentTimeMillis()
        // Uses the same staleness rule as getPendingTransition: a missing start time, a start in
        // the future, or an age over 300000 ms. It is computed outside the lock from the values
        // read above.
        val stale = startedAt <= 0L || now - startedAt < 0L || now - startedAt > 300000L
        // True only when the transition targets v2ray, the service runs, and the controller
        // reports the connected state.
        val v2rayConnected =
            transitionBackend == "v2ray" &&
                service &&
                V2rayController.getConnectionState() == AppConfigs.V2RAY_STATES.V2RAY_CONNECTED
        // repair marks a transition whose outcome is already visible. A dispatched start is
        // finished when v2ray is connected and no other backend runs. It is abandoned when more
        // than 3000 ms have passed with nothing running and no v2ray service up for a v2ray start.
        // Example: a start dispatched at 10000 and checked at 13500, with no backend and no
        // service, gives repair. A dispatched stop is finished once nothing runs.
        val repair =
            when (action) {
                null -> false
                ProtocolEntry.STARTING ->
                    (
                        transitionPhase == TransitionPhase.START_DISPATCHED &&
                            v2rayConnected &&
                            runningNames.all { it == transitionBackend }
                    ) ||
                        transitionPhase == TransitionPhase.START_DISPATCHED &&
                            backend == null &&
                            now - startedAt > 3000L &&
                            !(
                                transitionBackend == "v2ray" &&
                                    service
                            )
                ProtocolEntry.STOPPING ->
                    transitionPhase == TransitionPhase.STOP_DISPATCHED &&
                        backend == null
            }

        var pendingAction = action
        // The removal runs under LOCK and checks the generation read above. If it returns false,
        // for example because another call replaced the transition since it was read, the whole
        // state is resolved again from fresh values.
        if (pendingAction != null && (stale || repair)) {
            val removed =
                synchronized(LOCK) {
                    removeTransitionIfCurrent(prefs, generation)
                }
            if (!removed) return resolveSurfaceState(appContext, persist)
            pendingAction = null
            // After cleanup, the state reports generation 0, meaning no transition.
            generation = 0L
        }

        val intentBackend =
            pendingIntentBackend
                ?: if (pendingAction != null) {
                    transitionBackend
                } else {
                    null
                }
        // With no stored action, a pending one is inferred only when nothing runs but an intent
        // backend is known. It is STARTING if the VPN is not marked enabled and that backend
        // differs from the stored active one, and STOPPING otherwise.
        pendingAction =
            pendingAction
                ?: if (backend == null && intentBackend != null) {
                    val startPending = !prefs.getBoolean("flutter.vpn_enabled", false) &&
                        storedBackend != intentBackend
                    if (startPending) {
                        ProtocolEntry.STARTING
                    } else {
                        ProtocolEntry.STOPPING
                    }
                } else {
                    null
                }

        // A remark that is blank after trimming becomes null.
        val displayRemark =
            prefs
                .getString(
                    "flutter.last_v2ray_remark",
                    null,
                )?.trim()
                ?.takeIf { it.isNotEmpty() }

        val state =
            NorroFenState(
                isRunning = backend != null,
                isTransitioning = pendingAction != null,
                pendingAction = pendingAction,
                transitionGeneration = generation,
                activeBackend = backend,
                displayRemark = displayRemark,
            )
        // These writes use apply() outside LOCK, and the VPN flag is mirrored as an int, 1 or 0,
        // into HomeWidgetPreferences.
        if (persist) {
            if (state.isRunning) {
                val editor =
                    prefs
                        .edit()
                        .putBoolean("flutter.vpn_enabled", true)
                        .putString(
                            "flutter.active_android_vpn_backend",
                            backend,
                        )
                // The last backend is set only when none is recorded, so an existing last
                // selection is not overwritten by the running one.
                if (!prefs.contains("flutter.last_android_vpn_backend")) {
                    editor.putString("flutter.last_android_vpn_backend", backend)
                }
                editor.apply()
                appContext
                    .getSharedPreferences(
                        "HomeWidgetPreferences",
                        Context.MODE_PRIVATE,
                    ).edit()
                    .putInt(
                        "vpn_enabled",
                        1,
                    ).apply()
            } else if (!state.isTransitioning) {
                // With nothing running and no transition, the VPN is marked off and the active
                // backend is forgotten. While a transition is pending and nothing runs, neither
                // file is touched, so the previous flags stay until the transition resolves.
                prefs
                    .edit()
                    .putBoolean("flutter.vpn_enabled", false)
                    .remove("flutter.active_android_vpn_backend")
                    .apply()
                appContext
                    .getSharedPreferences(
                        "HomeWidgetPreferences",
                        Context.MODE_PRIVATE,
                    ).edit()
                    .putInt(
                        "vpn_enabled",
                        0,
                    ).apply()
            }
        }
        return state
    }
}
