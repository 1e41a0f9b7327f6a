/*
 * Keeps the VPN on/off state in one shared preferences file so that the app, the home widgets and
 * the quick settings tile see the same state. Each user intent gets a generation, minted as
 * max(now, a stored generation + 1). A transition record (direction, backend, phase, start time)
 * is tagged with that generation, and requests for an outdated generation are refused. One flow:
 * begin or request a transition, run the work through runIfTransitionMatches, record the outcome
 * with recordTerminalResult, then read it back with readTerminalSuccess. Read-modify-write
 * sequences hold the static lock, and most state changes end in refreshWidgetsAndTiles, which
 * reconciles stored flags with probed backends through syncState.
 */
package vpn.control;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.quicksettings.TileService;
import android.util.Log;

import app.dodo.dalnetro.qs.QuickVpnTileService;
import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;
import app.v2ray.control.V2rayController;
import kotlin.text.StringsKt;
import xray.tun.V2rayState;
import widgets.WidgetUpdater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Used only through static members and holds no instance state. Every value lives in shared
 * preferences and so outlasts the process.
 */
public abstract class NorroFenStore {
    /**
     * Guards each multi-key read-modify-write of the intent, transition, terminal and selection
     * keys, so that a check and its write cannot interleave with another thread's. As a plain
     * object monitor it orders callers only within one process. It is reentrant, which lets
     * runIfTransitionMatches call readTransition while already holding it.
     */
    public static final Object lock = new Object();

    /**
     * Prepares the transition of an activation request if its generation is
     * still the latest intent and, when a selection is expected, the stored
     * selection still matches it.
     */
    public static boolean requestActivation(
        Context context,
        long generation,
        boolean desiredRunning,
        String backend,
        boolean requiresRestart,
        kotlin.jvm.functions.Function1 extraCommit,
        String expectedSelectionLink,
        String expectedSelectionSubscriptionId
    ) {
        boolean accepted;
        // Minted generations are always at least the current time in milliseconds. Zero or a
        // negative value can never name a live intent, so it is refused before any preferences are
        // read.
        if (generation <= 0L) return false;
        Context applicationContext = context.getApplicationContext();
        // Every method opens the same preferences file from the application context, so all of
        // them work on the same in-memory instance.
        SharedPreferences prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        );
        // The whole check-then-write runs under the lock, so the latest generation cannot change
        // between the comparison and the commit.
        synchronized (lock) {
            long latest = prefs.getLong(
                "flutter.vpn_surface_latest_intent_generation",
                0L
            );
            // Only the newest intent may act: if another surface has minted a later generation
            // since this one was handed out, the request is stale. Example: generation 1000
            // against a stored latest of 1005 is rejected and nothing is written.
            if (latest != generation) {
                Log.i("ExampleAppIntent", "activation_rejected reason=latest_generation_mismatch generation=" + generation);
                accepted = false;
            } else {
                // A stored transition generation of 0 means no transition is recorded. A value
                // equal to this generation means this same request was already prepared, which the
                // already-active check below relies on.
                long pendingGeneration = prefs.getLong(
                    "flutter.vpn_surface_transition_generation",
                    0L
                );
                // A transition of another generation is still pending.
                boolean blocked = pendingGeneration != 0L && pendingGeneration != generation;
                if (blocked) {
                    Log.i("ExampleAppIntent", "activation_rejected reason=transition_generation_mismatch generation=" + generation);
                    accepted = false;
                } else if (
                    extraCommit != null
                        && expectedSelectionLink != null
                ) {
                    // The selection check runs only when both an extraCommit and an expected link
                    // are supplied; otherwise the later branch prepares the transition without
                    // looking at the selection. Stored and expected values are trimmed and a
                    // missing stored value becomes empty, so a stored link "a " matches an
                    // expected "a".
                    String storedLink = prefs.getString(
                        "flutter.last_server_link",
                        null
                    );
                    String currentLink = storedLink != null ? StringsKt.trim(storedLink).toString() : null;
                    if (currentLink == null) currentLink = "";
                    String storedSubscription = prefs.getString(
                        "flutter.last_server_subscription_id",
                        null
                    );
                    String currentSubscription = storedSubscription != null
                        ? StringsKt.trim(storedSubscription).toString()
                        : null;
                    if (currentSubscription == null) currentSubscription = "";
                    String myLink = StringsKt.trim(expectedSelectionLink).toString();
                    // An empty stored link is logged as missing rather than mismatched, but both
                    // cases reject.
                    if (!currentLink.equals(myLink)) {
                        Log.i(
                            "ExampleAppIntent",
                            "activation_rejected reason="
                                + (currentLink.isEmpty() ? "selected_link_missing" : "selected_link_mismatch")
                                + " generation="
                                + generation
                                + " selectedSubscriptionPresent="
                                + !currentSubscription.isEmpty()
                        );
                        accepted = false;
                    } else {
                        // A null expected subscription is treated as empty before trimming.
                        String mySubscription = StringsKt.trim(
                            expectedSelectionSubscriptionId == null ? "" : expectedSelectionSubscriptionId
                        ).toString();
                        // The subscription is compared only when one is stored. With an empty
                        // stored subscription any expected id passes. A stored "s1" rejects an
                        // expected "s2" and also an expected empty id.
                        if (!currentSubscription.isEmpty() && !Objects.equals(mySubscription, currentSubscription)) {
                            Log.i("ExampleAppIntent", "activation_rejected reason=selected_subscription_mismatch generation=" + generation);
                            accepted = false;
                        } else {
                            boolean alreadyActive = false;
                            // When this generation's transition already exists, a retry must not
                            // reset it. Any phase other than PREPARING, as resolved by
                            // findAmneziaWgPhase, counts as already in progress and is accepted
                            // without writing. A PREPARING record is overwritten with a pending
                            // one.
                            if (pendingGeneration == generation) {
                                String phaseName = prefs.getString("flutter.vpn_surface_transition_phase", null);
                                AmneziaWgPhase phase = VpnStateController.findAmneziaWgPhase(phaseName);
                                alreadyActive = phase != AmneziaWgPhase.PREPARING;
                            }
                            if (alreadyActive) {
                                Log.i("ExampleAppIntent", "activation_accepted reason=already_active generation=" + generation);
                                accepted = true;
                            } else {
                                // This start time is what readTransition and syncState later
                                // measure staleness against.
                                long now = System.currentTimeMillis();
                                // Moves the transition to pending for this generation and drops
                                // the previous terminal result in the same editor, so no earlier
                                // outcome stays attached to the new transition.
                                SharedPreferences.Editor editor = prefs.edit()
                                    .putString(
                                        "flutter.vpn_surface_transition",
                                        desiredRunning ? "starting" : "stopping"
                                    )
                                    .putLong("flutter.vpn_surface_transition_started_at_ms", now)
                                    .putLong("flutter.vpn_surface_transition_generation", generation)
                                    .putBoolean("flutter.vpn_surface_transition_requires_restart", requiresRestart)
                                    .putString("flutter.vpn_surface_transition_phase", "pending")
                                    .remove("flutter.vpn_surface_terminal_generation")
                                    .remove("flutter.vpn_surface_terminal_desired_running")
                                    .remove("flutter.vpn_surface_terminal_success");
                                // A null or blank backend removes the key instead of storing an
                                // empty name, so readers see null.
                                if (backend == null || StringsKt.isBlank(backend)) {
                                    editor.remove("flutter.vpn_surface_transition_backend");
                                } else {
                                    editor.putString("flutter.vpn_surface_transition_backend", backend);
                                }
                                // The caller's extra writes go into the same editor and therefore
                                // land in the same commit as the transition. accepted reflects
                                // whether that single commit succeeded.
                                if (extraCommit != null) extraCommit.invoke(editor);
                                accepted = editor.commit();
                                Log.i(
                                    "ExampleAppIntent",
                                    "activation_"
                                        + (accepted ? "accepted" : "rejected")
                                        + " reason="
                                        + (accepted ? "prepared" : "preferences_commit_failed")
                                        + " generation="
                                        + generation
                                );
                            }
                        }
                    }
                } else {
                    // Same write path as the selection-checked branch, reached when no selection
                    // check is requested.
                    boolean alreadyActive = false;
                    if (pendingGeneration == generation) {
                        String phaseName = prefs.getString("flutter.vpn_surface_transition_phase", null);
                        AmneziaWgPhase phase = VpnStateController.findAmneziaWgPhase(phaseName);
                        alreadyActive = phase != AmneziaWgPhase.PREPARING;
                    }
                    if (alreadyActive) {
                        Log.i("ExampleAppIntent", "activation_accepted reason=already_active generation=" + generation);
                        accepted = true;
                    } else {
                        long time = System.currentTimeMillis();
                        SharedPreferences.Editor editor = prefs.edit()
                            .putString(
                                "flutter.vpn_surface_transition",
                                desiredRunning ? "starting" : "stopping"
                            )
                            .putLong("flutter.vpn_surface_transition_started_at_ms", time)
                            .putLong("flutter.vpn_surface_transition_generation", generation)
                            .putBoolean("flutter.vpn_surface_transition_requires_restart", requiresRestart)
                            .putString("flutter.vpn_surface_transition_phase", "pending")
                            .remove("flutter.vpn_surface_terminal_generation")
                            .remove("flutter.vpn_surface_terminal_desired_running")
                            .remove("flutter.vpn_surface_terminal_success");
                        if (backend == null || StringsKt.isBlank(backend)) {
                            editor.remove("flutter.vpn_surface_transition_backend");
                        } else {
                            editor.putString("flutter.vpn_surface_transition_backend", backend);
                        }
                        if (extraCommit != null) extraCommit.invoke(editor);
                        accepted = editor.commit();
                        String reason = accepted ? "prepared" : "preferences_commit_failed";
                        Log.i("ExampleAppIntent", "activation_" + (accepted ? "accepted" : "rejected") + " reason=" + reason + " generation=" + generation);
                    }
                }
            }
        }
        // Notify surfaces outside the lock.
        if (accepted) refreshWidgetsAndTiles(applicationContext);
        return accepted;
    }

    /**
     * Replaces the latest intent with a new preparing start transition if the
     * expected generation is still the latest one. Returns the new generation,
     * or null when the expected generation is outdated.
     */
    public static Long beginPreparing(
        Context context,
        long expectedGeneration,
        String backend
    ) {
        Long claimed;
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        );
        synchronized (lock) {
            // Only the holder of the current latest generation may start preparing; any other
            // value yields null. An expectedGeneration of 0 matches when no latest generation has
            // been stored yet.
            if (prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L) != expectedGeneration) {
                claimed = null;
            } else {
                // Increment even if the clock has not advanced.
                long now = System.currentTimeMillis();
                // Unlike beginTransition, only the expected generation is considered, not the
                // stored transition generation. Example: expected 5000 with a clock of 4990 gives
                // 5001; with a clock of 6000 it gives 6000.
                long next = Math.max(now, expectedGeneration + 1L);
                // Both the latest intent and the transition take the new generation, so the caller
                // now owns the intent. The phase starts as preparing, and a restart is always
                // requested.
                SharedPreferences.Editor editor = prefs.edit()
                    .putLong("flutter.vpn_surface_latest_intent_generation", next)
                    .putString("flutter.vpn_surface_transition", "starting")
                    .putLong("flutter.vpn_surface_transition_started_at_ms", now)
                    .putLong("flutter.vpn_surface_transition_generation", next)
                    .putBoolean("flutter.vpn_surface_transition_requires_restart", true)
                    .putString("flutter.vpn_surface_transition_phase", "preparing")
                    .remove("flutter.vpn_surface_terminal_generation")
                    .remove("flutter.vpn_surface_terminal_desired_running")
                    .remove("flutter.vpn_surface_terminal_success");
                if (backend == null || StringsKt.isBlank(backend)) {
                    editor.remove("flutter.vpn_surface_transition_backend");
                } else {
                    editor.putString("flutter.vpn_surface_transition_backend", backend);
                }
                // The commit result is not consulted; claimed is the new generation whenever the
                // expected one matched.
                editor.commit();
                claimed = next;
            }
        }
        if (claimed != null) refreshWidgetsAndTiles(applicationContext);
        return claimed;
    }

    /**
     * Starts a pending transition with a new, strictly increasing generation
     * and returns that generation.
     */
    public static long beginTransition(
        Context context,
        boolean desiredRunning,
        String backend,
        boolean requiresRestart
    ) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        );
        long generation;
        synchronized (lock) {
            long now = System.currentTimeMillis();
            // The new generation exceeds both stored generations and is at least the clock, so it
            // stays strictly increasing even if the clock moves back. Example: now 1000,
            // transition 1200, latest 1500 gives 1501; now 2000 with the same stored values gives
            // 2000.
            generation = Math.max(
                now,
                Math.max(prefs.getLong("flutter.vpn_surface_transition_generation", 0L), prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L)) + 1L
            );
            // Takes over the intent unconditionally. Requests of earlier generations now fail
            // their latest-generation checks, and the previous terminal result is discarded.
            SharedPreferences.Editor editor = prefs.edit()
                .putString(
                    "flutter.vpn_surface_transition",
                    desiredRunning ? "starting" : "stopping"
                )
                .putLong("flutter.vpn_surface_transition_started_at_ms", now)
                .putLong("flutter.vpn_surface_transition_generation", generation)
                .putLong("flutter.vpn_surface_latest_intent_generation", generation)
                .remove("flutter.vpn_surface_terminal_generation")
                .remove("flutter.vpn_surface_terminal_desired_running")
                .remove("flutter.vpn_surface_terminal_success")
                .putBoolean("flutter.vpn_surface_transition_requires_restart", requiresRestart)
                .putString("flutter.vpn_surface_transition_phase", "pending");
            if (backend == null || StringsKt.isBlank(backend)) {
                editor.remove("flutter.vpn_surface_transition_backend");
            } else {
                editor.putString("flutter.vpn_surface_transition_backend", backend);
            }
            editor.commit();
        }
        // Passed the original context; refreshWidgetsAndTiles resolves the application context
        // itself.
        refreshWidgetsAndTiles(context);
        return generation;
    }

    /**
     * Clears the transition of the given generation if it is still the latest
     * one and still preparing.
     */
    public static boolean clearPreparing(
        Context context,
        long expectedGeneration
    ) {
        boolean cleared;
        if (expectedGeneration <= 0L) return false;
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        );
        synchronized (lock) {
            // All three conditions must hold: the generation is still the latest intent, it still
            // owns the transition record, and that record has not left the preparing phase. A
            // transition already moved to pending or to a dispatched phase is left alone.
            boolean active = prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L) == expectedGeneration
                && prefs.getLong("flutter.vpn_surface_transition_generation", 0L) == expectedGeneration
                && VpnStateController.findAmneziaWgPhase(prefs.getString("flutter.vpn_surface_transition_phase", null))
                == AmneziaWgPhase.PREPARING;
            // clearTransitionIfGeneration rechecks the generation and removes only the transition
            // keys. The latest intent generation stays, so older requests remain rejected
            // afterwards.
            cleared = active && clearTransitionIfGeneration(prefs, expectedGeneration);
        }
        if (cleared) refreshWidgetsAndTiles(applicationContext);
        return cleared;
    }

    /**
     * Stages removal of every stored last-connection key on the caller's editor: the backend,
     * source link, subscription id, and each backend's config and name. Nothing is written until
     * that editor is committed, which lets callers clear these keys atomically with other changes.
     */
    public static void clearLastConfig(
        SharedPreferences.Editor editor
    ) {
        editor.remove("flutter.last_android_vpn_backend")
            .remove("flutter.last_android_vpn_source_link")
            .remove("flutter.last_android_vpn_subscription_id")
            .remove("flutter.last_v2ray_config_json")
            .remove("flutter.last_v2ray_remark")
            .remove("flutter.last_blocked_apps_json")
            .remove("flutter.last_amneziawg_config")
            .remove("flutter.last_amneziawg_server_name")
            .remove("flutter.last_ralsavo_config_json")
            .remove("flutter.last_ralsavo_server_name");
    }

    /**
     * Takes the lock around the conditional clear but does not refresh the widgets or the tile
     * afterwards.
     */
    public static void clearTransition(Context context, Long generation) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        synchronized (lock) {
            clearTransitionIfGeneration(prefs, generation);
        }
    }

    /**
     * Removes the six transition keys only if the stored transition generation equals the given
     * one. It returns false on a mismatch or a failed commit. It takes no lock itself, and every
     * caller in this class holds lock around it. The latest intent and terminal keys are
     * untouched.
     */
    public static boolean clearTransitionIfGeneration(
        SharedPreferences prefs,
        Long generation
    ) {
        if (prefs.getLong("flutter.vpn_surface_transition_generation", 0L) != generation) return false;
        return prefs.edit()
            .remove("flutter.vpn_surface_transition")
            .remove("flutter.vpn_surface_transition_backend")
            .remove("flutter.vpn_surface_transition_started_at_ms")
            .remove("flutter.vpn_surface_transition_generation")
            .remove("flutter.vpn_surface_transition_requires_restart")
            .remove("flutter.vpn_surface_transition_phase")
            .commit();
    }

    /**
     * Atomically compares the stored selection with the expected one and, if
     * it matches, stores the new selection or clears it.
     *
     * @param expectedSubscriptionId only compared when a subscription is stored.
     * @param newLink a null or blank link clears the selection and every
     *   stored backend configuration.
     * @param newSubscriptionId source subscription id; blank removes it.
     */
    public static boolean compareAndSetSelection(
        Context context,
        String expectedLink,
        String expectedSubscriptionId,
        String newLink,
        String newSubscriptionId
    ) {
        boolean committed;
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        );
        synchronized (lock) {
            String storedLink = prefs.getString(
                "flutter.last_server_link",
                null
            );
            // Stored and expected values are trimmed and null becomes empty, so an absent value
            // and an empty one compare as equal.
            String currentLink = storedLink != null ? StringsKt.trim(storedLink).toString() : null;
            if (currentLink == null) currentLink = "";
            String storedSubscription = prefs.getString(
                "flutter.last_server_subscription_id",
                null
            );
            String currentSubscription = storedSubscription != null
                ? StringsKt.trim(storedSubscription).toString()
                : null;
            if (currentSubscription == null) currentSubscription = "";
            String expected = expectedLink != null ? StringsKt.trim(expectedLink).toString() : null;
            if (expected == null) expected = "";
            String expectedSubscription = expectedSubscriptionId != null
                ? StringsKt.trim(expectedSubscriptionId).toString()
                : null;
            if (expectedSubscription == null) expectedSubscription = "";

            boolean myLink = currentLink.equals(expected);
            // A stored subscription is compared only if present. An empty stored subscription
            // accepts any expected id; a stored "s1" needs an expected "s1" after trimming.
            boolean mySubscription = currentSubscription.length() <= 0
                || currentSubscription.equals(expectedSubscription);
            if (!myLink || !mySubscription) {
                Log.i(
                    "ExampleAppIntent",
                    "selection_cas_rejected reason=selection_mismatch"
                        + " currentLinkPresent="
                        + (currentLink.length() > 0)
                        + " currentSubscriptionPresent="
                        + (currentSubscription.length() > 0)
                );
                // Returning inside the synchronized block releases the lock; nothing is written on
                // a mismatch.
                return false;
            }

            SharedPreferences.Editor editor = prefs.edit();
            if (newLink == null || StringsKt.isBlank(newLink)) {
                // Clear the selection together with every stored backend configuration.
                editor.remove("flutter.last_server_link")
                    .remove("flutter.last_server_subscription_id");
                clearLastConfig(editor);
            } else {
                // The new link and subscription id are stored as given, without trimming; every
                // comparison in this class trims them on read.
                editor.putString("flutter.last_server_link", newLink);
                if (newSubscriptionId == null
                        || StringsKt.isBlank(newSubscriptionId)) {
                    editor.remove("flutter.last_server_subscription_id");
                } else {
                    editor.putString(
                        "flutter.last_server_subscription_id",
                        newSubscriptionId
                    );
                }
                // Stored backend configuration that belongs to another
                // selection is dropped in the same transaction.
                if (!matchesLastSelection(
                    prefs,
                    newLink,
                    newSubscriptionId == null ? "" : newSubscriptionId
                )) {
                    clearLastConfig(editor);
                }
            }
            // One commit covers the selection change and any config clearing, so readers do not
            // see the new link paired with the old backend config.
            committed = editor.commit();
            Log.i(
                "ExampleAppIntent",
                "selection_cas clear="
                    + (newLink == null || StringsKt.isBlank(newLink))
                    + " committed="
                    + committed
            );
        }
        return committed;
    }

    /**
     * Runs the action and moves the transition to the given phase if the
     * transition of the generation matches the direction and backend.
     */
    public static boolean runIfTransitionMatches(
        Context context,
        long generation,
        boolean desiredRunning,
        String backend,
        AmneziaWgPhase phase,
        kotlin.jvm.functions.Function0 action
    ) {
        Context applicationContext = context.getApplicationContext();
        boolean advanced = false;
        SharedPreferences prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        );
        synchronized (lock) {
            // readTransition may itself clear a superseded or stale record and then returns null.
            // It also returns null when a different generation owns the transition.
            PendingNorroFenCommand command = readTransition(context, generation);
            // A null backend argument matches any stored backend. A given backend must equal the
            // stored one exactly, so it fails against a stored null.
            if (command != null && (command.desiredRunning == desiredRunning
                    && (backend == null || Objects.equals(command.backend, backend)))) {
                // The action runs while the lock is held, so any other thread calling into this
                // class waits until it returns. An action that waits on such a thread would
                // deadlock.
                action.invoke();
                // The generation is rechecked because the action may have replaced or cleared the
                // transition. The phase is written only if this generation still owns it, yet
                // advanced is reported true because the action ran.
                if (prefs.getLong("flutter.vpn_surface_transition_generation", 0L) == generation) {
                    prefs.edit().putString("flutter.vpn_surface_transition_phase", phase.value).commit();
                }
                advanced = true;
            }
        }
        return advanced;
    }

    public static void recordTerminalResult(
        Context context,
        long generation,
        boolean desiredRunning,
        boolean success
    ) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        );
        synchronized (lock) {
            long latest = prefs.getLong(
                "flutter.vpn_surface_latest_intent_generation",
                0L
            );
            // A result for a superseded generation is dropped silently, so a slow backend cannot
            // overwrite the outcome slot of a newer intent.
            if (latest != generation) return;
            // The terminal keys go out in one commit together with the removal of the transition
            // record, when this generation still owns it. That is the state readTerminalSuccess
            // waits for: transition generation 0 and a terminal generation equal to the request.
            SharedPreferences.Editor editor = prefs.edit()
                .putLong("flutter.vpn_surface_terminal_generation", generation)
                .putBoolean("flutter.vpn_surface_terminal_desired_running", desiredRunning)
                .putBoolean("flutter.vpn_surface_terminal_success", success);
            long transitionGeneration = prefs.getLong(
                "flutter.vpn_surface_transition_generation",
                0L
            );
            if (transitionGeneration == generation) {
                editor.remove("flutter.vpn_surface_transition")
                    .remove("flutter.vpn_surface_transition_backend")
                    .remove("flutter.vpn_surface_transition_started_at_ms")
                    .remove("flutter.vpn_surface_transition_generation")
                    .remove("flutter.vpn_surface_transition_requires_restart")
                    .remove("flutter.vpn_surface_transition_phase");
            }
            // No widget or tile refresh happens here; callers that need one call
            // refreshWidgetsAndTiles.
            editor.commit();
        }
    }

    /**
     * Returns the current transition only if it is valid and, when generation is non-null, owned
     * by that generation; a null generation accepts whichever generation owns it. Invalid records
     * found along the way are removed.
     */
    public static PendingNorroFenCommand readTransition(Context context, Long generation) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        synchronized (lock) {
            String tag = prefs.getString("flutter.vpn_surface_transition", null);
            PendingNorroFenCommand command;
            RalsaVoPhase state = VpnStateController.findRalsaVoPhase(tag);
            // A tag that findRalsaVoPhase resolves to null means no transition is recorded.
            if (state == null) {
                return null;
            } else {
                long generation2 = prefs.getLong("flutter.vpn_surface_transition_generation", 0L);
                if (generation2 <= 0L) return null;
                // A missing latest generation defaults to the transition's own, so that absence
                // alone does not invalidate the record. A different latest value means a newer
                // intent superseded this transition, which is then removed.
                long latest = prefs.getLong("flutter.vpn_surface_latest_intent_generation", generation2);
                if (generation2 != latest) {
                    clearTransitionIfGeneration(prefs, Long.valueOf(generation2));
                    return null;
                }
                // A mismatch with the requested generation returns null but leaves the record,
                // since it still belongs to the latest intent.
                if (generation != null && generation2 != generation) {
                    return null;
                }
                // A start time of 0 or a negative age (clock moved back) is treated like an
                // expired one. Example: started at 1000 with now at 301001 gives an age of 300001
                // ms, which clears the record.
                long startedAt = prefs.getLong("flutter.vpn_surface_transition_started_at_ms", 0L);
                long age = System.currentTimeMillis() - startedAt;
                // Transitions older than five minutes are stale.
                if (startedAt <= 0L || age < 0L || age > 300000L) {
                    clearTransitionIfGeneration(prefs, Long.valueOf(generation2));
                    return null;
                }
                // Any recognized tag other than STARTING counts as a stop request.
                boolean desiredRunning = state == RalsaVoPhase.STARTING;
                String backend = prefs.getString("flutter.vpn_surface_transition_backend", null);
                boolean requiresRestart = prefs.getBoolean("flutter.vpn_surface_transition_requires_restart", false);
                // The phase is passed through as resolved and is not checked against any expected
                // value here.
                AmneziaWgPhase phase = VpnStateController.findAmneziaWgPhase(prefs.getString("flutter.vpn_surface_transition_phase", null));
                command = new PendingNorroFenCommand(desiredRunning, generation2, backend, requiresRestart, phase);
                return command;
            }
        }
    }

    /**
     * Tells whether the stored last-connection config belongs to the given selection. The stored
     * source link must equal the trimmed link, and a non-blank subscriptionId must equal the
     * stored id; a blank one matches any stored id. Both arguments must be non-null because they
     * are trimmed directly.
     */
    public static boolean matchesLastSelection(
        SharedPreferences prefs,
        String link,
        String subscriptionId
    ) {
        String sourceLink = prefs.getString(
            "flutter.last_android_vpn_source_link",
            null
        );
        String storedLink = sourceLink != null ? StringsKt.trim(sourceLink).toString() : null;
        if (storedLink == null) storedLink = "";
        String sourceSubscription = prefs.getString(
            "flutter.last_android_vpn_subscription_id",
            null
        );
        String storedSubscription = sourceSubscription != null
            ? StringsKt.trim(sourceSubscription).toString()
            : null;
        if (storedSubscription == null) storedSubscription = "";
        return storedLink.equals(StringsKt.trim(link).toString())
            && (StringsKt.isBlank(subscriptionId)
                || storedSubscription.equals(StringsKt.trim(subscriptionId).toString()));
    }

    /** The same refresh, under the name ToggleVpnReceiver calls. */
    public static void refreshVpnSurfaces(Context context) {
        refreshWidgetsAndTiles(context);
    }

    public static void refreshWidgetsAndTiles(
        Context context
    ) {
        Context applicationContext = context.getApplicationContext();
        // syncState runs first with commitRepair set. Stale or stuck transitions are cleared and
        // the stored enabled flags are reconciled with the probed backends before the widgets are
        // updated and the tile is asked to refresh.
        syncState(applicationContext, true);
        // Failures while updating the widgets or the tile are ignored.
        try {
            Context widgetContext = applicationContext.getApplicationContext();
            AppWidgetManager manager = AppWidgetManager.getInstance(widgetContext);
            // Widgets are found through the provider's class name given as a string, so that
            // string must match the provider's actual class name or no ids are returned.
            int[] ids = manager.getAppWidgetIds(
                new ComponentName(widgetContext, "app.dodo.dalnetro.widget.QuickVpnWidgetProvider")
            );
            WidgetUpdater.updateWidgets(widgetContext, manager, ids);
        } catch (Throwable ignored) {
        }
        try {
            // requestListeningState asks the system to put the tile into listening state so it can
            // pick up the new state.
            TileService.requestListeningState(applicationContext, new ComponentName(applicationContext, QuickVpnTileService.class));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts a preparing transition with a new, strictly increasing generation
     * and returns that generation.
     */
    public static long beginPreparingTransition(
        Context context,
        boolean desiredRunning,
        String backend
    ) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        );
        long generation;
        synchronized (lock) {
            long now = System.currentTimeMillis();
            // Computed exactly as in beginTransition, so it stays above both stored generations
            // and is at least the clock.
            generation = Math.max(
                now,
                Math.max(prefs.getLong("flutter.vpn_surface_transition_generation", 0L), prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L)) + 1L
            );
            // Unlike beginTransition, the phase starts as preparing, and a restart is requested
            // exactly when desiredRunning is true.
            SharedPreferences.Editor editor = prefs.edit()
                .putLong("flutter.vpn_surface_latest_intent_generation", generation)
                .remove("flutter.vpn_surface_terminal_generation")
                .remove("flutter.vpn_surface_terminal_desired_running")
                .remove("flutter.vpn_surface_terminal_success")
                .putString(
                    "flutter.vpn_surface_transition",
                    desiredRunning ? "starting" : "stopping"
                )
                .putLong("flutter.vpn_surface_transition_started_at_ms", now)
                .putLong("flutter.vpn_surface_transition_generation", generation)
                .putBoolean("flutter.vpn_surface_transition_requires_restart", desiredRunning)
                .putString("flutter.vpn_surface_transition_phase", "preparing");
            if (backend == null || StringsKt.isBlank(backend)) {
                editor.remove("flutter.vpn_surface_transition_backend");
            } else {
                editor.putString("flutter.vpn_surface_transition_backend", backend);
            }
            editor.commit();
        }
        refreshWidgetsAndTiles(applicationContext);
        return generation;
    }

    /**
     * Starts a stopping transition for a deleted subscription and clears the
     * stored selection and backend configuration that belong to it. When
     * stopTunnel is set and nothing belongs to the subscription, nothing is
     * written and 0 is returned.
     */
    public static long onSubscriptionDeleted(
        Context context,
        String subscriptionId,
        Set<String> selectedLinks,
        boolean stopTunnel
    ) {
        long generation;
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        );
        synchronized (lock) {
            // The generation is computed before the ownership checks. On the early return below it
            // is discarded, and nothing is written or refreshed.
            long now = System.currentTimeMillis();
            generation = Math.max(
                now,
                Math.max(
                    prefs.getLong("flutter.vpn_surface_transition_generation", 0L),
                    prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L)
                ) + 1L
            );

            // The backend recorded for the stopping transition is the active backend, falling back
            // to the last one.
            String active = prefs.getString("flutter.active_android_vpn_backend", null);
            String backend = active != null
                ? active
                : prefs.getString("flutter.last_android_vpn_backend", null);
            String lastSubscription = prefs.getString(
                "flutter.last_android_vpn_subscription_id",
                null
            );
            String storedSubscription = lastSubscription != null
                ? StringsKt.trim(lastSubscription).toString()
                : null;
            if (storedSubscription == null) storedSubscription = "";
            String lastSourceLink = prefs.getString(
                "flutter.last_android_vpn_source_link",
                null
            );
            String lastSource = lastSourceLink != null ? StringsKt.trim(lastSourceLink).toString() : null;
            if (lastSource == null) lastSource = "";
            String serverLink = prefs.getString(
                "flutter.last_server_link",
                null
            );
            String selectedLink = serverLink != null ? StringsKt.trim(serverLink).toString() : null;
            if (selectedLink == null) selectedLink = "";
            String serverSubscription = prefs.getString(
                "flutter.last_server_subscription_id",
                null
            );
            String selectedSubscription = serverSubscription != null
                ? StringsKt.trim(serverSubscription).toString()
                : null;
            if (selectedSubscription == null) selectedSubscription = "";
            // Each link of the deleted subscription is trimmed so it compares with the trimmed
            // stored links. selectedLinks and subscriptionId must be non-null.
            Set<String> deletedLinks = new HashSet<>();
            for (String link : selectedLinks) {
                deletedLinks.add(StringsKt.trim(link).toString());
            }
            boolean selectedMatchesDeleted;
            // The selection is matched by subscription id when one is stored, otherwise by its
            // link. Example: an empty stored subscription and a selected link "a", with deleted
            // links {"a"}, gives a match.
            if (selectedSubscription.length() > 0) {
                selectedMatchesDeleted = selectedSubscription.equals(StringsKt.trim(subscriptionId).toString());
            } else {
                selectedMatchesDeleted = deletedLinks.contains(selectedLink);
            }
            boolean activeMatchesDeleted;
            // The running config is matched by its stored subscription id first, then by its
            // source link. Only when neither is stored does the selected server link decide.
            if (storedSubscription.length() > 0) {
                activeMatchesDeleted = storedSubscription.equals(StringsKt.trim(subscriptionId).toString());
            } else if (lastSource.length() > 0) {
                activeMatchesDeleted = deletedLinks.contains(lastSource);
            } else {
                activeMatchesDeleted = deletedLinks.contains(selectedLink);
            }
            // The early return applies only when stopTunnel is set; without it the stopping
            // transition is written even when nothing matches.
            if (stopTunnel && !selectedMatchesDeleted && !activeMatchesDeleted) {
                return 0L;
            }

            // A stopping transition in the preparing phase replaces the latest intent, so any
            // in-flight request of an older generation now fails its generation checks.
            SharedPreferences.Editor editor = prefs.edit()
                .putLong("flutter.vpn_surface_latest_intent_generation", generation)
                .putString("flutter.vpn_surface_transition", "stopping")
                .putLong("flutter.vpn_surface_transition_started_at_ms", now)
                .putLong("flutter.vpn_surface_transition_generation", generation)
                .putBoolean("flutter.vpn_surface_transition_requires_restart", false)
                .putString("flutter.vpn_surface_transition_phase", "preparing")
                .remove("flutter.vpn_surface_terminal_generation")
                .remove("flutter.vpn_surface_terminal_desired_running")
                .remove("flutter.vpn_surface_terminal_success");
            if (backend == null || StringsKt.isBlank(backend)) {
                editor.remove("flutter.vpn_surface_transition_backend");
            } else {
                editor.putString("flutter.vpn_surface_transition_backend", backend);
            }
            // Config and selection are cleared independently, each only if it belongs to the
            // deleted subscription, and both go out in the same commit as the transition.
            if (activeMatchesDeleted) clearLastConfig(editor);
            if (selectedMatchesDeleted) {
                editor.remove("flutter.last_server_link")
                    .remove("flutter.last_server_subscription_id");
                Log.i(
                    "ExampleAppIntent",
                    "selection_clear reason=subscription_deletion generation=" + generation
                );
            }
            editor.commit();
        }

        refreshWidgetsAndTiles(applicationContext);
        return generation;
    }

    /**
     * Derives the state that the widgets and tile show from live backend probes plus the stored
     * transition. It clears a transition that is stale or whose dispatched start or stop has
     * visibly settled. With commitRepair set, it also rewrites the enabled flag and active backend
     * to match the probes.
     */
    public static NorroFenState syncState(Context context, boolean commitRepair) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // A probe that throws counts as false.
        boolean v2rayRunning;
        try {
            v2rayRunning = V2rayController.isServiceRunning(applicationContext);
        } catch (Throwable ignored) {
            v2rayRunning = false;
        }
        boolean amneziaRunning;
        try {
            amneziaRunning = AmneziaWgRemoteService.tunnelManager.isAmneziaActive(applicationContext);
        } catch (Throwable ignored) {
            amneziaRunning = false;
        }
        boolean ralsavoRunning;
        try {
            ralsavoRunning = VpnStateController.isRalsaVoActive(applicationContext);
        } catch (Throwable ignored) {
            ralsavoRunning = false;
        }
        // Running backends are listed in the fixed order v2ray, amneziawg, ralsavo, which decides
        // the fallback pick below.
        List<String> running = new ArrayList<>();
        if (v2rayRunning) running.add("v2ray");
        if (amneziaRunning) running.add("amneziawg");
        if (ralsavoRunning) running.add("ralsavo");

        List<String> starting = new ArrayList<>();
        // Starting probes run only for backends that are not already running, so no backend
        // appears in both lists; v2ray has no starting probe.
        if (!amneziaRunning) {
            boolean amneziaStarting;
            try {
                amneziaStarting = AmneziaWgRemoteService.tunnelManager.isAmneziaStarting(applicationContext);
            } catch (Throwable ignored) {
                amneziaStarting = false;
            }
            if (amneziaStarting) {
                starting.add("amneziawg");
            }
        }
        if (!ralsavoRunning) {
            boolean ralsavoStarting;
            try {
                ralsavoStarting = VpnStateController.isRalsaVoStarting(applicationContext);
            } catch (Throwable ignored) {
                ralsavoStarting = false;
            }
            if (ralsavoStarting) {
                starting.add("ralsavo");
            }
        }

        String activeBackend = prefs.getString("flutter.active_android_vpn_backend", null);
        // Resolves to the stored active backend when it is running, else to the first running
        // backend in the order v2ray, amneziawg, ralsavo, else to null. The starting backend below
        // is resolved the same way.
        String activeRunning = activeBackend == null
            ? (running.isEmpty() ? null : running.get(0))
            : (running.contains(activeBackend) ? activeBackend : null);
        if (activeRunning == null) {
            activeRunning = running.isEmpty() ? null : running.get(0);
        }
        String activeStarting = activeBackend == null
            ? (starting.isEmpty() ? null : starting.get(0))
            : (starting.contains(activeBackend) ? activeBackend : null);
        if (activeStarting == null) {
            activeStarting = starting.isEmpty() ? null : starting.get(0);
        }

        // The transition record is read without the lock. A concurrent change is caught later,
        // because the clear below is conditional on the generation read here.
        String tag = prefs.getString("flutter.vpn_surface_transition", null);
        RalsaVoPhase transition = VpnStateController.findRalsaVoPhase(tag);
        String transitionBackend = prefs.getString("flutter.vpn_surface_transition_backend", null);
        long transitionStartedAt = prefs.getLong("flutter.vpn_surface_transition_started_at_ms", 0L);
        long transitionGeneration = prefs.getLong("flutter.vpn_surface_transition_generation", 0L);
        String phaseName = prefs.getString("flutter.vpn_surface_transition_phase", null);
        AmneziaWgPhase amneziaPhase = VpnStateController.findAmneziaWgPhase(phaseName);
        long age = System.currentTimeMillis() - transitionStartedAt;
        // Transitions older than five minutes are stale.
        boolean stale = transitionStartedAt <= 0L || age < 0L || age > 300000L;
        boolean startDone = false;
        // startDone tells whether the transition's backend has finished starting. For v2ray the
        // service must also report the connected state; an unknown or null backend leaves it
        // false.
        if (transitionBackend != null) {
            switch (transitionBackend) {
                case "amneziawg":
                    startDone = amneziaRunning;
                    break;
                case "v2ray":
                    startDone = v2rayRunning && V2rayController.currentState() == V2rayState.V2RAY_CONNECTED;
                    break;
                case "ralsavo":
                    startDone = ralsavoRunning;
                    break;
            }
        }
        boolean stuck = false;
        if (transition != null) {
            switch (transition) {
                case STOPPING:
                    // A stop counts as settled once it was dispatched and nothing is running or
                    // starting any more.
                    stuck = amneziaPhase == AmneziaWgPhase.STOP_DISPATCHED && activeRunning == null && starting.isEmpty();
                    break;
                case STARTING:
                    // True when every running or starting backend is the transition's backend.
                    boolean onlyTransitionBackend = true;
                    for (String backend : running) {
                        if (!Objects.equals(backend, transitionBackend)) {
                            onlyTransitionBackend = false;
                            break;
                        }
                    }
                    if (onlyTransitionBackend) {
                        for (String backend : starting) {
                            if (!Objects.equals(backend, transitionBackend)) {
                                onlyTransitionBackend = false;
                                break;
                            }
                        }
                    }
                    // A dispatched start is settled either way. It succeeds when its backend is up
                    // and nothing else is running or starting. It fails when, more than 3000 ms
                    // after the start, nothing is running or starting. Example: START_DISPATCHED
                    // for amneziawg with only amneziawg running gives stuck.
                    stuck = (amneziaPhase == AmneziaWgPhase.START_DISPATCHED && startDone && onlyTransitionBackend)
                        || (amneziaPhase == AmneziaWgPhase.START_DISPATCHED && activeRunning == null && age > 3000L && starting.isEmpty() && !(Objects.equals(transitionBackend, "v2ray") && v2rayRunning));
                    break;
            }
        }
        if (transition != null && (stale || stuck)) {
            // The clear is conditional on the generation read above. If another thread replaced or
            // removed the transition meanwhile, the clear fails and the whole derivation restarts
            // from fresh reads.
            Long generation = Long.valueOf(transitionGeneration);
            boolean cleared;
            synchronized (lock) {
                cleared = clearTransitionIfGeneration(prefs, generation);
            }
            if (!cleared) {
                return syncState(applicationContext, commitRepair);
            }
            // After a successful clear, the derivation proceeds as if no transition existed, with
            // generation 0.
            transition = null;
            transitionGeneration = 0L;
        }
        // While a transition is recorded but no backend reports starting, the transition's backend
        // stands in as the starting one, possibly null.
        if (activeStarting == null && transition != null) {
            activeStarting = transitionBackend;
        }
        // A backend that is starting with no recorded transition gets a synthesized phase that is
        // reported but not stored. It is STARTING when the enabled flag is false and the stored
        // active backend differs from the starting one, otherwise STOPPING. Example: flag false,
        // no active backend, amneziawg starting gives STARTING.
        if (transition == null && activeRunning == null && activeStarting != null) {
            transition = !prefs.getBoolean(
                "flutter.vpn_enabled",
                false
            ) && !Objects.equals(
                activeBackend,
                activeStarting
            ) ? RalsaVoPhase.STARTING : RalsaVoPhase.STOPPING;
        }
        // From here on, activeBackend holds the last used backend when one is stored. It serves
        // only as the final fallback when choosing which server name to show.
        String rollbackBackend = prefs.getString("flutter.last_android_vpn_backend", null);
        if (rollbackBackend != null) activeBackend = rollbackBackend;
        // During a start with a named backend, the server name follows that backend; otherwise the
        // running backend, then the starting one, then the stored one decides. Any backend other
        // than amneziawg and ralsavo, including null, reads the v2ray remark.
        String effectiveBackend = transition == RalsaVoPhase.STARTING && transitionBackend != null && !StringsKt.isBlank(transitionBackend)
            ? transitionBackend
            : (activeRunning != null ? activeRunning : (activeStarting != null ? activeStarting : activeBackend));
        String serverName;
        if (Objects.equals(effectiveBackend, "amneziawg")) {
            serverName = prefs.getString("flutter.last_amneziawg_server_name", null);
        } else if (Objects.equals(effectiveBackend, "ralsavo")) {
            serverName = prefs.getString("flutter.last_ralsavo_server_name", null);
        } else {
            serverName = prefs.getString("flutter.last_v2ray_remark", null);
        }
        // A blank name is reported as null.
        if (serverName != null && (serverName = StringsKt.trim(serverName).toString()).length() <= 0) {
            serverName = null;
        }
        boolean vpnRunning = activeRunning != null;
        boolean transitionActive = transition != null;
        final NorroFenState state = new NorroFenState(vpnRunning, transitionActive, transition, transitionGeneration, activeRunning, serverName);
        // Repairs use apply, so the disk write is asynchronous while in-memory reads see the
        // values at once. A running backend sets the flag and the active backend, and seeds the
        // last backend only if none is stored. With nothing running and no transition, the flag is
        // cleared. During a transition with nothing running, nothing is written.
        if (commitRepair) {
            if (vpnRunning && activeRunning != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit()
                    .putBoolean("flutter.vpn_enabled", true)
                    .putString("flutter.active_android_vpn_backend", activeRunning);
                if (!prefs.contains("flutter.last_android_vpn_backend")) {
                    prefsEditor.putString(
                        "flutter.last_android_vpn_backend",
                        activeRunning
                    );
                }
                prefsEditor.apply();
                // Mirror the state into the widget preferences.
                applicationContext.getSharedPreferences(
                        "HomeWidgetPreferences",
                        Context.MODE_PRIVATE
                )
                        .edit()
                        .putInt("vpn_enabled", 1)
                        .apply();
            } else if (!transitionActive) {
                prefs.edit().putBoolean("flutter.vpn_enabled", false).remove("flutter.active_android_vpn_backend").apply();
                // Mirror the state into the widget preferences.
                applicationContext.getSharedPreferences(
                        "HomeWidgetPreferences",
                        Context.MODE_PRIVATE
                )
                        .edit()
                        .putInt("vpn_enabled", 0)
                        .apply();
            }
        }
        return state;
    }

    /**
     * Reports the outcome of a finished request. It returns null while the generation is
     * superseded, while a transition is still recorded, or when no terminal result exists for this
     * generation and direction; otherwise it returns the stored success flag.
     */
    public static Boolean readTerminalSuccess(
        Context context,
        long generation,
        boolean desiredRunning
    ) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        synchronized (lock) {
            if (prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L) != generation) return null;
            if (prefs.getLong("flutter.vpn_surface_transition_generation", 0L) != 0L) return null;
            if (prefs.getLong("flutter.vpn_surface_terminal_generation", 0L) != generation) return null;
            // The default is the opposite of desiredRunning, so a missing key counts as a
            // direction mismatch and yields null. Example: asking about a stop of generation 7
            // after a recorded start of generation 7 returns null.
            boolean terminalDesired = prefs.getBoolean("flutter.vpn_surface_terminal_desired_running", !desiredRunning);
            if (terminalDesired != desiredRunning) return null;
            // An absent success key reads as false.
            return prefs.getBoolean("flutter.vpn_surface_terminal_success", false);
        }
    }
}
