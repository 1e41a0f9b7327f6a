/*
 * Coordinates turning the device VPN on and off across three tunnel backends, letting only one
 * command execute at a time. applyConnectState works out the target state and backend under lock,
 * records or validates a generation-numbered transition in NorroFenStore, and then either runs
 * executeSurfaceAction at once or parks the request in the static pending fields while
 * commandInFlight is set. executeSurfaceAction re-reads the stored transition, refuses it if it no
 * longer matches, and otherwise stops, restarts, switches or starts backends through
 * NorroFenStore.runIfTransitionMatches. reconcileVpn compares a stored transition with live
 * backend state to finish, clear or re-run it. reserveSelection and reserveTransition allocate new
 * generations in shared preferences under NorroFenStore.lock, and persistSelection writes a server
 * selection only for the latest one.
 */
package vpn.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.util.Log;

import app.callbacks.StopBackendsAction;
import app.dodo.dalnetro.MainActivity;
import app.dodo.dalnetro.R;
import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;
import app.functional.ResultCallback;
import app.geodata.BoundAction;
import app.runnables.BackendSwitchTask;
import app.v2ray.control.ControllerOperation;
import app.v2ray.control.V2rayController;
import kotlin.text.StringsKt;
import vpn.platform.NamedThreadFactory;
import xray.tun.ServiceCommand;
import xray.tun.V2rayState;
import xray.tun.XrayTunSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VpnToggle {
    /**
     * Backend identifiers stored in preferences and returned by activeBackends and
     * runningBackends; resolveLastBackend accepts a stored backend only if it is one of these
     * three.
     */
    private static final String BACKEND_AMNEZIAWG = "amneziawg";
    private static final String BACKEND_SING_BOX = "ralsavo";
    private static final String BACKEND_V2RAY = "v2ray";
    /**
     * Preference keys holding the saved per-backend configuration that hasSavedConfig requires to
     * be non-blank before a backend counts as startable.
     */
    private static final String LAST_RALSAVO_CONFIG_KEY = "flutter.last_ralsavo_config_json";
    private static final String LAST_V2RAY_CONFIG_KEY = "flutter.last_v2ray_config_json";

    /**
     * Both names refer to the same object, so instance-method calls through either one reach the
     * same object.
     */
    public static final VpnToggle instance = new VpnToggle();
    public static final VpnToggle INSTANCE = instance;

    /**
     * Set once by initController with double-checked locking; volatile lets the unsynchronized
     * fast-path read see the write made inside the synchronized block.
     */
    public static volatile boolean initialized = false;
    /**
     * Set to true in applyConnectState and reconcileVpn when a command starts executing; while it
     * is true, applyConnectState queues new requests instead of executing them, and reconcileVpn
     * returns without acting.
     */
    public static final AtomicBoolean commandInFlight = new AtomicBoolean(false);
    /**
     * Target state of the command last started, or null when none is known; applyConnectState uses
     * it as a fallback for the current state, and a FALSE value forces a restart on the next
     * start.
     */
    public static Boolean desiredRunning = null;
    /**
     * Target state of the latest queued request; it takes precedence when applyConnectState
     * computes the current state, so a second toggle made while one is queued inverts the queued
     * target rather than the live one.
     */
    public static Boolean requestedOverride = null;
    /**
     * The pending fields describe at most one queued request; a newer request overwrites them, and
     * the displaced callback and generation are answered FALSE.
     */
    public static ResultCallback pendingCallback = null;
    public static Long pendingGeneration = null;
    public static String pendingBackend = null;
    public static boolean pendingRequiresRestart = false;
    /**
     * Guards the static command fields in applyConnectState and reconcileVpn; the selection and
     * reservation methods use NorroFenStore.lock instead.
     */
    public static final Object lock = new Object();
    /**
     * Callbacks keyed by transition generation; dispatchCallback removes an entry before invoking
     * it, so each stored callback fires at most once.
     */
    public static final ConcurrentHashMap<Long, ResultCallback> callbacksByGeneration = new ConcurrentHashMap<>();
    /**
     * Single-threaded, so BackendSwitchTask runs submitted here execute one after another and off
     * the caller's thread.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(5));

    private VpnToggle() {}

    // Bits of defaultMask mark arguments that were left at their defaults.
    public static void requestToggle(
            Context context,
            Boolean requestedState,
            ResultCallback callback,
            Long generation,
            int defaultMask) {
        // A clear bit 16 means the callback of a queued request is held until the queued command
        // resolves; a set bit means a queued request is answered TRUE at once.
        boolean deferCallback = (defaultMask & 16) == 0;
        // With bit 64 set the generation argument is ignored, and applyConnectState begins a fresh
        // transition instead of activating a prepared one.
        Long requestedGeneration = (defaultMask & 64) != 0 ? null : generation;
        // No explicit backend, no forced restart and no preference writer, link or account, so the
        // backend is resolved from preferences and live state.
        instance.applyConnectState(
                context,
                requestedState,
                callback,
                null,
                deferCallback,
                false,
                requestedGeneration,
                null,
                null,
                null);
    }

    /**
     * Must run before any V2rayController use; executeSurfaceAction calls it first on every
     * action.
     */
    public final void initController(Context context) {
        if (initialized) {
            return;
        }
        synchronized (this) {
            // Checked again under the monitor because another thread may have finished
            // initialization between the unsynchronized check and acquiring the lock.
            if (initialized) {
                return;
            }
            try {
                String appName = context.getString(R.string.app_name);
                V2rayController.initialize(
                        R.drawable.ic_stat_name,
                        context.getApplicationContext(),
                        appName);
            } catch (Exception e) {
                // A failure is only logged, and the flag below is still set, so initialization is
                // attempted once per process, not retried.
                Log.w("DoDoVpnToggle", "Failed to init V2rayController", e);
            }
            initialized = true;
        }
    }

    /**
     * Every exit reports through deliver exactly as far as this code is concerned; callers receive
     * FALSE whenever the stored transition changed, a backend step was refused, or an exception
     * occurred.
     */
    public final void executeSurfaceAction(
            Context context,
            boolean desired,
            long generation,
            String requestedBackend,
            boolean forceRestart,
            ResultCallback callback) {
        // Shared with SurfaceActionCallback, which wraps the caller's callback together with the
        // request's target, backend and generation.
        AtomicBoolean completed = new AtomicBoolean(false);
        SurfaceActionCallback deliver =
                new SurfaceActionCallback(
                        desired,
                        requestedBackend,
                        completed,
                        context,
                        generation,
                        callback);
        try {
            initController(context);
            // The transition for this generation is re-read because a newer request may have
            // replaced it since applyConnectState decided to run; a missing transition, a
            // different target, or a different backend when one was requested refuses the action.
            PendingNorroFenCommand pending =
                    NorroFenStore.readTransition(context, generation);
            if (pending == null
                    || pending.desiredRunning != desired
                    || (requestedBackend != null
                    && !Objects.equals(pending.backend, requestedBackend))) {
                Log.i(
                        "DoDoVpnToggle",
                        "connect_execution_rejected reason=pending_command_mismatch generation="
                                + generation);
                deliver.onResult(Boolean.FALSE);
                return;
            }

            // Snapshot of backends that are starting or running, used by every branch below to
            // decide between a no-op, a direct start, a switch or a stop-then-start.
            Set<String> before = activeBackends(context);

            if (!desired) {
                // commit writes synchronously, so the disconnect timestamp is stored before any
                // backend is stopped; markVpnEnabled removes it again on a later start.
                getPreferences(context)
                        .edit()
                        .putLong("flutter.native_disconnect_requested_at_ms", System.currentTimeMillis())
                        .commit();
                // Nothing is starting or running, so the stop is complete without touching any
                // backend.
                if (before.isEmpty()) {
                    markVpnDisabled(context);
                    deliver.onResult(Boolean.TRUE);
                    return;
                }
                // The stop runs only if the stored transition still matches this generation and
                // target; the phase becomes STOP_DISPATCHED, and a false return means it was
                // superseded.
                if (!NorroFenStore.runIfTransitionMatches(
                        context,
                        generation,
                        false,
                        requestedBackend,
                        AmneziaWgPhase.STOP_DISPATCHED,
                        new StopBackendsAction(context, before, deliver, 2))) {
                    deliver.onResult(Boolean.FALSE);
                }
                return;
            }

            // Backend precedence: the explicit request, then the stored transition's backend, then
            // the last backend resolvable from saved preferences.
            String requested =
                    requestedBackend != null
                            ? requestedBackend
                            : pending.backend != null
                            ? pending.backend
                            : resolveLastBackend(getPreferences(context));

            // With no resolvable backend, an active tunnel is restarted as it is; with nothing
            // active, the app is opened so the user can choose a server or grant permission, and
            // this action reports FALSE.
            if (requested == null) {
                if (!before.isEmpty()) {
                    if (!NorroFenStore.runIfTransitionMatches(
                            context,
                            generation,
                            true,
                            null,
                            AmneziaWgPhase.RESTART_STOPPING,
                            new RestartHandler(context, before, generation, deliver))) {
                        deliver.onResult(Boolean.FALSE);
                    }
                    return;
                }
                openAppForPermission(context, generation, null);
                deliver.onResult(Boolean.FALSE);
                return;
            }

            // Fast path when the requested backend is already connected: the state is marked
            // enabled and success is reported without touching any backend.
            if (runningBackends(context).contains(requested) && !forceRestart) {
                // Nothing but the requested backend is active.
                if (before.isEmpty() || (before.size() == 1 && before.contains(requested))) {
                    markVpnEnabled(context, requested);
                    dispatchCallback(generation, true);
                    deliver.onResult(Boolean.TRUE);
                    return;
                }
            }

            // Reached when the requested backend is the only active one but is not yet connected;
            // success is reported to the generation callback now and BackendSwitchTask continues
            // on the executor.
            if (before.contains(requested) && !forceRestart && before.size() == 1) {
                dispatchCallback(generation, true);
                executor.execute(new BackendSwitchTask(context, requested, deliver, 15));
                return;
            }

            // Nothing active, so the requested backend is started directly.
            if (before.isEmpty()) {
                startConnect(context, requested, generation, deliver);
                return;
            }

            // Other backends are active, so LoadHandler stops the backends in before and then
            // loads the requested one, with the phase recorded as RESTART_STOPPING.
            if (!NorroFenStore.runIfTransitionMatches(
                    context,
                    generation,
                    true,
                    requested,
                    AmneziaWgPhase.RESTART_STOPPING,
                    new LoadHandler(context, before, requested, generation, deliver))) {
                deliver.onResult(Boolean.FALSE);
            }
        } catch (Exception e) {
            // Any exception from the steps above is logged and reported as FALSE rather than
            // propagated to the caller.
            Log.w("DoDoVpnToggle", "VPN surface action failed", e);
            deliver.onResult(Boolean.FALSE);
        }
    }

    /**
     * Includes backends that are only starting; insertion order is v2ray, then AmneziaWG, then the
     * BACKEND_SING_BOX backend, so iterator().next() yields the first of those present.
     */
    public static Set<String> activeBackends(Context context) {
        Set<String> backends = new LinkedHashSet<>();
        if (V2rayController.isV2rayRunning(context)) {
            backends.add(BACKEND_V2RAY);
        }
        if (AmneziaWgRemoteService.tunnelManager.isAmneziaStarting(context)) {
            backends.add(BACKEND_AMNEZIAWG);
        }
        if (VpnStateController.isRalsaVoStarting(context)) {
            backends.add(BACKEND_SING_BOX);
        }
        return Collections.unmodifiableSet(backends);
    }

    /** Whether a backend is starting or running (ToggleVpnReceiver's toggle direction). */
    public static boolean isRunning(Context context) {
        // True for a backend that is still starting, not only one that is connected.
        return !activeBackends(context).isEmpty();
    }

    /** Confirms the stored transition against the backends (the widget and receiver's sync). */
    public static void syncVpnState(Context context) {
        // Delegates to reconcileVpn, which returns without acting while a command is in flight.
        instance.reconcileVpn(context);
    }

    /**
     * Stricter than activeBackends: the v2ray backend counts only when its service is running and
     * its state is V2RAY_CONNECTED, and the other two use their active checks instead of their
     * starting checks.
     */
    public static Set<String> runningBackends(Context context) {
        Set<String> backends = new LinkedHashSet<>();
        if (V2rayController.isServiceRunning(context)
                && V2rayController.currentState() == V2rayState.V2RAY_CONNECTED) {
            backends.add(BACKEND_V2RAY);
        }
        if (AmneziaWgRemoteService.tunnelManager.isAmneziaActive(context)) {
            backends.add(BACKEND_AMNEZIAWG);
        }
        if (VpnStateController.isRalsaVoActive(context)) {
            backends.add(BACKEND_SING_BOX);
        }
        return Collections.unmodifiableSet(backends);
    }

    /**
     * Polls runningBackends up to 80 times with 100 ms sleeps, so it waits roughly 8 seconds
     * before returning false.
     */
    public static boolean awaitBackend(Context context, String backend) {
        for (int attempt = 0; attempt < 80; attempt++) {
            if (runningBackends(context).contains(backend)) {
                return true;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, which returns false as if the
                // backend never came up.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }

    /**
     * The disclosure flag and the VPN permission are both checked before anything is dispatched;
     * either missing opens the app for this generation and reports FALSE.
     */
    public static void startConnect(
            Context context,
            String backend,
            long generation,
            SurfaceActionCallback deliver) {
        if (!getPreferences(context).getBoolean("flutter.vpn_disclosure_accepted", false)) {
            Log.i(
                    "DoDoVpnToggle",
                    "connect_start_rejected reason=disclosure_missing generation=" + generation);
            openAppForPermission(context, generation, backend);
            deliver.onResult(Boolean.FALSE);
            return;
        }
        // VpnService.prepare returns a non-null Intent when the user has not yet consented to this
        // app acting as the VPN.
        if (VpnService.prepare(context) != null) {
            Log.i(
                    "DoDoVpnToggle",
                    "connect_start_rejected reason=vpn_permission_missing generation=" + generation);
            openAppForPermission(context, generation, backend);
            deliver.onResult(Boolean.FALSE);
            return;
        }
        SharedPreferences prefs = getPreferences(context);
        ResultCallback callback =
                deliver;
        // This LoadHandler overload takes the backend, preferences, generation and callback, and
        // runs only if the transition still matches with phase START_DISPATCHED.
        LoadHandler handler =
                new LoadHandler(backend, context, prefs, generation, callback);
        boolean accepted =
                NorroFenStore.runIfTransitionMatches(
                        context,
                        generation,
                        true,
                        backend,
                        AmneziaWgPhase.START_DISPATCHED,
                        handler);
        // The generation callback learns whether the start was dispatched, not whether the tunnel
        // came up; deliver only receives FALSE here on rejection and otherwise depends on
        // LoadHandler.
        dispatchCallback(generation, accepted);
        Log.i(
                "DoDoVpnToggle",
                "connect_start_dispatch generation=" + generation + " accepted=" + accepted);
        if (!accepted) {
            deliver.onResult(Boolean.FALSE);
        }
    }

    /**
     * The AmneziaWG and BACKEND_SING_BOX backends are told to stop directly; the v2ray stop goes
     * through the controller queue, and afterV2ray runs after the stop is reported or right away
     * if v2ray was not in the set.
     */
    public static void stopBackends(Context context, Set<String> backends, ResultCallback callback) {
        if (backends.contains(BACKEND_AMNEZIAWG)) {
            AmneziaWgRemoteService.tunnelManager.stopAmnezia(context, false);
        }
        if (backends.contains(BACKEND_SING_BOX)) {
            VpnStateController.stopRalsaVo(context, false);
        }
        BoundAction afterV2ray =
                new BoundAction(
                        7,
                        context,
                        callback);
        if (!backends.contains(BACKEND_V2RAY)) {
            afterV2ray.invoke();
            return;
        }
        VpnToggleCallback v2rayCallback = new VpnToggleCallback(afterV2ray, callback, 1);
        // The controller's receiver is registered before enqueueing so the STOP_SERVICE result can
        // reach v2rayCallback.
        V2rayController.ensureReceiver(context);
        int mode = XrayTunSupport.defaultVersion;
        V2rayController.enqueue(
                new ControllerOperation(
                        context,
                        ServiceCommand.STOP_SERVICE,
                        mode,
                        null,
                        v2rayCallback,
                        false));
    }

    /**
     * Decides the target and generation under lock, then either reports a known or rejected
     * outcome, queues the request, or runs executeSurfaceAction on the calling thread; all
     * callbacks run after the lock is released.
     */
    public final void applyConnectState(
            Context context,
            Boolean requestedState,
            ResultCallback callback,
            String backend,
            boolean deferCallback,
            boolean forceRestart,
            Long generation,
            VpnPrefsWriter prefsWriter,
            String savedLink,
            String account) {
        Context appContext = context.getApplicationContext();
        ResultCallback replacedCallback;
        Long replacedGeneration;
        String resolvedBackend;
        long activeGeneration;
        boolean actualRequestedState;
        boolean requiresRestart;
        boolean queued = false;
        boolean execute = false;
        boolean terminalKnown = false;
        boolean rejected = false;
        boolean terminalSuccess = false;

        synchronized (lock) {
            replacedCallback = null;
            replacedGeneration = null;

            // The transition is read without a generation filter, so its target reflects whichever
            // transition is currently stored.
            PendingNorroFenCommand transition = NorroFenStore.readTransition(appContext, null);
            Boolean pendingState = transition != null ? transition.desiredRunning : null;

            Boolean stored = requestedOverride;
            Boolean desired = desiredRunning;
            boolean currentState;
            try {
                // A backend check that throws is treated as nothing running, so a toggle then
                // turns the VPN on.
                currentState = !activeBackends(appContext).isEmpty();
            } catch (Throwable e) {
                currentState = false;
            }

            // Current state precedence: queued override, then stored transition, then last started
            // target, then live backends. Example: nothing queued or stored, desiredRunning null,
            // one backend active, so current is true and a null request becomes false.
            if (stored != null) {
                currentState = stored;
            } else if (pendingState != null) {
                currentState = pendingState;
            } else if (desired != null) {
                currentState = desired;
            }

            if (requestedState != null) {
                actualRequestedState = requestedState;
            } else {
                actualRequestedState = !currentState;
            }

            // A restart is needed only for starts that are forced, that follow a command or queued
            // request targeting off, or that arrive while the stored state is still STOPPING.
            requiresRestart = actualRequestedState
                    && (forceRestart || Boolean.FALSE.equals(desiredRunning)
                    || Boolean.FALSE.equals(requestedOverride)
                    || NorroFenStore.syncState(appContext, false).transition == RalsaVoPhase.STOPPING);

            if (backend == null) {
                SharedPreferences prefs = getPreferences(appContext);
                // A start uses the last saved backend, which may be null; executeSurfaceAction
                // handles that case.
                if (actualRequestedState) {
                    resolvedBackend = resolveLastBackend(prefs);
                } else {
                    // A stop targets the first active backend in activeBackends order, then the
                    // active backend preference, then the last backend preference.
                    String firstActive;
                    try {
                        Set<String> active = activeBackends(appContext);
                        firstActive = active.isEmpty() ? null : active.iterator().next();
                    } catch (Throwable e) {
                        firstActive = null;
                    }
                    resolvedBackend = firstActive;
                    if (resolvedBackend == null) {
                        resolvedBackend = prefs.getString("flutter.active_android_vpn_backend", null);
                        if (resolvedBackend == null) {
                            resolvedBackend = prefs.getString("flutter.last_android_vpn_backend", null);
                        }
                    }
                }
            } else {
                resolvedBackend = backend;
            }

            boolean proceed = true;
            if (generation == null) {
                // Without a caller-supplied generation, a new transition is begun and its
                // generation is used for the command.
                activeGeneration = NorroFenStore.beginTransition(
                        appContext,
                        actualRequestedState,
                        resolvedBackend,
                        requiresRestart);
            } else {
                activeGeneration = 0L;
                // A prepared generation may already have finished; a non-null terminal result is
                // reported as it stands without running anything.
                Boolean terminal = NorroFenStore.readTerminalSuccess(
                        appContext,
                        generation,
                        actualRequestedState);

                if (terminal != null) {
                    Log.i(
                            "DoDoVpnToggle",
                            "prepared_connect_terminal generation="
                                    + generation
                                    + " success="
                                    + terminal);
                    terminalKnown = true;
                    terminalSuccess = terminal;
                    proceed = false;
                } else if (!NorroFenStore.requestActivation(
                        appContext,
                        generation,
                        actualRequestedState,
                        resolvedBackend,
                        requiresRestart,
                        prefsWriter,
                        savedLink,
                        account)) {
                    Log.i(
                            "DoDoVpnToggle",
                            "prepared_connect_rejected reason=activation_rejected generation="
                                    + generation);
                    rejected = true;
                    proceed = false;
                } else {
                    activeGeneration = generation;
                }
            }

            if (proceed) {
                // A command is executing, so this request replaces any earlier queued one instead
                // of running now.
                if (commandInFlight.get()) {
                    // A command is already running: queue this request in place of the older one.
                    replacedCallback = pendingCallback;
                    replacedGeneration = pendingGeneration;
                    pendingCallback = null;
                    requestedOverride = actualRequestedState;
                    pendingGeneration = activeGeneration;
                    pendingBackend = resolvedBackend;
                    pendingRequiresRestart = requiresRestart;

                    // Only a deferred callback is held for the queued command; otherwise it is
                    // answered TRUE after the lock is released.
                    if (deferCallback) {
                        pendingCallback = callback;
                    }
                    queued = true;
                } else {
                    // Claims the single command slot and records the target before execution
                    // starts.
                    commandInFlight.set(true);
                    desiredRunning = actualRequestedState;
                    execute = true;
                }
            }
        }

        // Outcomes are delivered after leaving the lock, so callback code and executeSurfaceAction
        // never run while lock is held.
        if (terminalKnown) {
            dispatchCallback(generation, terminalSuccess);
            if (callback != null) {
                callback.onResult(terminalSuccess);
            }
        } else if (rejected) {
            dispatchCallback(generation, false);
            if (callback != null) {
                callback.onResult(Boolean.FALSE);
            }
        } else {
            // The displaced queued request is answered FALSE; dispatchCallback returns immediately
            // when replacedGeneration is null.
            if (replacedCallback != null) {
                replacedCallback.onResult(Boolean.FALSE);
            }
            dispatchCallback(replacedGeneration, false);
            if (queued) {
                if (!deferCallback && callback != null) {
                    callback.onResult(Boolean.TRUE);
                }
            } else if (execute) {
                // Runs synchronously on this thread, with requiresRestart passed as
                // executeSurfaceAction's forceRestart argument.
                executeSurfaceAction(
                        appContext,
                        actualRequestedState,
                        activeGeneration,
                        resolvedBackend,
                        requiresRestart,
                        callback);
            }
        }
    }

    public static void dispatchCallback(Long generation, boolean success) {
        // Null and non-positive generations are ignored, matching the 0L placeholder
        // applyConnectState uses before a generation is known.
        if (generation == null || generation <= 0L) {
            return;
        }
        // remove hands the callback to only one caller, so repeated dispatches for the same
        // generation invoke it at most once.
        ResultCallback callback = callbacksByGeneration.remove(generation);
        if (callback == null) {
            return;
        }
        try {
            callback.onResult(success);
        } catch (Throwable t) {
            Log.w(
                    "DoDoVpnToggle",
                    "Start dispatch callback failed",
                    t);
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        // Every preference read and write in this class goes to this one private file, so the keys
        // here are shared with the app's other preference users.
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns null unless the trimmed last selected link is non-empty and equals the link the last
     * device config was built from, and the subscription ids agree whenever the selected one is
     * non-empty.
     */
    public static String resolveLastBackend(SharedPreferences prefs) {
        String lastLink = prefs.getString("flutter.last_server_link", null);
        String normalizedLink =
                lastLink != null ? StringsKt.trim((CharSequence) lastLink).toString() : null;
        if (normalizedLink == null) {
            normalizedLink = "";
        }

        String androidLinkEnc = prefs.getString("flutter.last_android_vpn_source_link", null);
        String androidLink =
                androidLinkEnc != null ? StringsKt.trim((CharSequence) androidLinkEnc).toString() : null;
        if (androidLink == null) {
            androidLink = "";
        }

        if (normalizedLink.length() == 0 || !androidLink.equals(normalizedLink)) {
            return null;
        }

        String lastSubEnc = prefs.getString("flutter.last_server_subscription_id", null);
        String lastSub =
                lastSubEnc != null ? StringsKt.trim((CharSequence) lastSubEnc).toString() : null;
        if (lastSub == null) {
            lastSub = "";
        }

        String androidSubEnc = prefs.getString("flutter.last_android_vpn_subscription_id", null);
        String androidSub =
                androidSubEnc != null ? StringsKt.trim((CharSequence) androidSubEnc).toString() : null;
        if (androidSub == null) {
            androidSub = "";
        }

        // An empty selected subscription id accepts any stored one; a non-empty id must match
        // exactly.
        if (lastSub.length() != 0 && !lastSub.equals(androidSub)) {
            return null;
        }

        // The last backend preference is preferred over the active one, and it is used only if it
        // is a known backend with its saved config present.
        String storedBackend = prefs.getString("flutter.last_android_vpn_backend", null);
        if (storedBackend == null) {
            storedBackend = prefs.getString("flutter.active_android_vpn_backend", null);
        }
        if (Arrays.asList(BACKEND_V2RAY, BACKEND_AMNEZIAWG, BACKEND_SING_BOX).contains(storedBackend)
                && hasSavedConfig(prefs, storedBackend)
        ) {
            return storedBackend;
        }

        String link = prefs.getString("flutter.last_server_link", null);
        String normalizedLinkCheck = null;
        if (link != null) {
            String trimmed = StringsKt.trim((CharSequence) link).toString();
            if (trimmed != null) {
                Locale locale = Locale.ROOT;
                normalizedLinkCheck = trimmed.toLowerCase(locale);
            }
        }
        String checkLink = normalizedLinkCheck != null ? normalizedLinkCheck : "";

        if (checkLink.startsWith("wireguard://")
                || checkLink.startsWith("wg://")
                || checkLink.startsWith("amneziawg://")
                || checkLink.startsWith("awg://")
        ) {
            return hasSavedConfig(prefs, BACKEND_AMNEZIAWG) ? BACKEND_AMNEZIAWG : null;
        }

        // Hysteria2 links map to the v2ray backend, and any other scheme falls back to the v2ray
        // backend as well, each only when its config is saved.
        if (checkLink.startsWith("hy2://") || checkLink.startsWith("hysteria2://")) {
            return hasSavedConfig(prefs, BACKEND_V2RAY) ? BACKEND_V2RAY : null;
        }

        return hasSavedConfig(prefs, BACKEND_V2RAY) ? BACKEND_V2RAY : null;
    }

    /**
     * The v2ray backend also needs a non-blank remark next to its config; null or unknown backend
     * names return false.
     */
    public static boolean hasSavedConfig(SharedPreferences prefs, String backendName) {
        if (backendName == null) {
            return false;
        }
        switch (backendName) {
            case BACKEND_AMNEZIAWG:
                String amneziaConfig = prefs.getString("flutter.last_amneziawg_config", null);
                return amneziaConfig != null && !StringsKt.isBlank(amneziaConfig);
            case BACKEND_SING_BOX:
                String ralsavoConfig = prefs.getString(LAST_RALSAVO_CONFIG_KEY, null);
                return ralsavoConfig != null && !StringsKt.isBlank(ralsavoConfig);
            case BACKEND_V2RAY:
                String v2rayConfig = prefs.getString(LAST_V2RAY_CONFIG_KEY, null);
                if (v2rayConfig == null || StringsKt.isBlank(v2rayConfig)) {
                    return false;
                }
                String v2rayName = prefs.getString("flutter.last_v2ray_remark", null);
                return v2rayName != null && !StringsKt.isBlank(v2rayName);
            default:
                return false;
        }
    }

    public static void markVpnEnabled(Context context, String backend) {
        // apply writes asynchronously; the enabled flag, both backend keys and removal of the
        // disconnect timestamp are applied as one edit.
        getPreferences(context)
                .edit()
                .putBoolean("flutter.vpn_enabled", true)
                .putString("flutter.active_android_vpn_backend", backend)
                .putString("flutter.last_android_vpn_backend", backend)
                .remove("flutter.native_disconnect_requested_at_ms")
                .apply();
    }

    public static void markVpnDisabled(Context context) {
        // Only the active backend key is removed, so the last backend survives for
        // resolveLastBackend on a later start.
        getPreferences(context)
                .edit()
                .putBoolean("flutter.vpn_enabled", false)
                .remove("flutter.active_android_vpn_backend")
                .apply();
    }

    /**
     * Only the latest intent generation may write the selection. Holding NorroFenStore.lock,
     * which the reserve methods also take, makes the check and the write atomic. Non-positive
     * generations are rejected, and a blank link clears both the link and the subscription id.
     */
    public static boolean persistSelection(
            Context context,
            long generation,
            String link,
            String subscriptionId) {
        Context appContext = context.getApplicationContext();
        // Non-positive generations are refused before any lock or preference access.
        if (generation <= 0L) {
            return false;
        }

        SharedPreferences prefs = appContext.getApplicationContext()
                .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        synchronized (NorroFenStore.lock) {
            if (prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L) != generation) {
                Log.i(
                        "DoDoVpnIntent",
                        "selection_persist_rejected reason=latest_generation_mismatch generation="
                                + generation);
                return false;
            }

            SharedPreferences.Editor editor = prefs.edit();
            boolean shouldClear = link == null || StringsKt.isBlank(link);
            if (shouldClear) {
                editor.remove("flutter.last_server_link")
                        .remove("flutter.last_server_subscription_id");
            } else {
                editor.putString("flutter.last_server_link", link);
                if (subscriptionId == null || StringsKt.isBlank(subscriptionId)) {
                    editor.remove("flutter.last_server_subscription_id");
                } else {
                    editor.putString("flutter.last_server_subscription_id", subscriptionId);
                }
            }
            // The saved backend config is kept only when a non-blank link reselects the stored
            // server; a null subscription id is compared as an empty string.
            if (!shouldClear
                    && NorroFenStore.matchesLastSelection(prefs, link, subscriptionId != null ? subscriptionId : "")
            ) {
                // Do not clear the backend snapshot when reselecting the stored server.
            } else {
                NorroFenStore.clearLastConfig(editor);
            }
            // commit reports whether the write reached storage, and that result is returned to the
            // caller.
            boolean committed = editor.commit();
            Log.i(
                    "DoDoVpnIntent",
                    "selection_persist generation="
                            + generation
                            + " clear="
                            + shouldClear
                            + " committed="
                            + committed);
            return committed;
        }
    }

    /**
     * Allocates or reuses a generation and stores the chosen server under NorroFenStore.lock; the
     * returned selection carries the generation and whether a reconnect was scheduled.
     */
    public static ReservedServerSelection reserveSelection(
            Context context,
            String backend,
            boolean forceRestart,
            String sourceLink,
            String subscriptionId) {
        Context appContext = context.getApplicationContext().getApplicationContext();
        boolean reconnect = false;
        SharedPreferences prefs =
                appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        ReservedServerSelection selection;
        synchronized (NorroFenStore.lock) {
            PendingNorroFenCommand transition = NorroFenStore.readTransition(appContext, null);
            boolean anyBackendActive;
            // Each backend check runs only if the previous one found nothing, and a check that
            // throws counts as inactive.
            try {
                anyBackendActive = V2rayController.isServiceRunning(appContext);
            } catch (Throwable e) {
                anyBackendActive = false;
            }
            if (!anyBackendActive) {
                try {
                    anyBackendActive = AmneziaWgRemoteService.tunnelManager.isAmneziaStarting(appContext);
                } catch (Throwable e) {
                    anyBackendActive = false;
                }
            }
            if (!anyBackendActive) {
                try {
                    anyBackendActive = VpnStateController.isRalsaVoStarting(appContext);
                } catch (Throwable e) {
                    anyBackendActive = false;
                }
            }
            // A pending stop keeps its generation: only the server choice is stored and no
            // reconnect is scheduled, so the stop still goes through.
            if (transition != null && !transition.desiredRunning) {
                SharedPreferences.Editor editor = prefs.edit()
                        .putString("flutter.last_server_link", sourceLink);
                if (StringsKt.isBlank(subscriptionId)) {
                    editor.remove("flutter.last_server_subscription_id");
                } else {
                    editor.putString("flutter.last_server_subscription_id", subscriptionId);
                }
                if (!NorroFenStore.matchesLastSelection(
                        prefs,
                        sourceLink,
                        subscriptionId)
                ) {
                    NorroFenStore.clearLastConfig(editor);
                }
                editor.commit();
                selection = new ReservedServerSelection(transition.generation, false, false);
            } else {
                // A pending start is carried over as a reconnect; without a stored transition, a
                // reconnect is scheduled only when forced or when some backend is active.
                if (transition != null) {
                    reconnect = transition.desiredRunning;
                } else if (forceRestart || anyBackendActive) {
                    reconnect = true;
                }
                long requestTime = System.currentTimeMillis();
                // The new generation is strictly greater than both stored generations and at least
                // the current time in ms. Example: now 1000, stored 1000 and 999, giving max(1000,
                // 1001) = 1001.
                long latestGeneration =
                        Math.max(
                                requestTime,
                                Math.max(
                                        prefs.getLong("flutter.vpn_surface_transition_generation", 0L),
                                        prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L))
                                        + 1L);
                SharedPreferences.Editor editor = prefs.edit()
                        .putLong("flutter.vpn_surface_latest_intent_generation", latestGeneration)
                        .putString("flutter.last_server_link", sourceLink);
                if (StringsKt.isBlank(subscriptionId)) {
                    editor.remove("flutter.last_server_subscription_id");
                } else {
                    editor.putString("flutter.last_server_subscription_id", subscriptionId);
                }
                // Old terminal results are dropped so readTerminalSuccess cannot report a previous
                // outcome against the new generation.
                editor.remove("flutter.vpn_surface_terminal_generation")
                        .remove("flutter.vpn_surface_terminal_desired_running")
                        .remove("flutter.vpn_surface_terminal_success");
                if (!NorroFenStore.matchesLastSelection(
                        prefs,
                        sourceLink,
                        subscriptionId)
                ) {
                    NorroFenStore.clearLastConfig(editor);
                }
                // A reconnect stores a start transition for the new generation with restart
                // required, phase preparing and the given backend; otherwise every transition key
                // is removed.
                if (reconnect) {
                    editor.putString("flutter.vpn_surface_transition", "starting")
                            .putString("flutter.vpn_surface_transition_backend", backend)
                            .putLong("flutter.vpn_surface_transition_started_at_ms", requestTime)
                            .putLong("flutter.vpn_surface_transition_generation", latestGeneration)
                            .putBoolean("flutter.vpn_surface_transition_requires_restart", true)
                            .putString("flutter.vpn_surface_transition_phase", "preparing");
                } else {
                    editor.remove("flutter.vpn_surface_transition")
                            .remove("flutter.vpn_surface_transition_backend")
                            .remove("flutter.vpn_surface_transition_started_at_ms")
                            .remove("flutter.vpn_surface_transition_generation")
                            .remove("flutter.vpn_surface_transition_requires_restart")
                            .remove("flutter.vpn_surface_transition_phase");
                }
                editor.commit();
                Log.i(
                        "DoDoVpnIntent",
                        "selection_reserved generation="
                                + latestGeneration
                                + " reconnect="
                                + reconnect);
                selection = new ReservedServerSelection(latestGeneration, reconnect, reconnect);
            }
        }
        // Widgets and tiles are refreshed after the lock is released, once the commit has already
        // happened.
        NorroFenStore.refreshWidgetsAndTiles(appContext);
        return selection;
    }

    /**
     * Same generation allocation as reserveSelection but without changing the server choice; a
     * scheduled reconnect stores no backend, so the backend is resolved later.
     */
    public static ReservedServerSelection reserveTransition(
            Context context,
            boolean forceRestart) {
        Context appContext = context.getApplicationContext().getApplicationContext();
        boolean reconnect = false;
        SharedPreferences prefs =
                appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        ReservedServerSelection selection;
        synchronized (NorroFenStore.lock) {
            PendingNorroFenCommand transition = NorroFenStore.readTransition(appContext, null);
            // A pending stop returns its own generation without probing the backends.
            if (transition != null && !transition.desiredRunning) {
                selection = new ReservedServerSelection(transition.generation, false, false);
            } else {
                boolean anyBackendActive;
                try {
                    anyBackendActive = V2rayController.isServiceRunning(appContext);
                } catch (Throwable e) {
                    anyBackendActive = false;
                }
                if (!anyBackendActive) {
                    try {
                        anyBackendActive = AmneziaWgRemoteService.tunnelManager.isAmneziaStarting(appContext);
                    } catch (Throwable e) {
                        anyBackendActive = false;
                    }
                }
                if (!anyBackendActive) {
                    try {
                        anyBackendActive = VpnStateController.isRalsaVoStarting(appContext);
                    } catch (Throwable e) {
                        anyBackendActive = false;
                    }
                }
                if (transition != null) {
                    reconnect = transition.desiredRunning;
                } else if (forceRestart || anyBackendActive) {
                    reconnect = true;
                }
                long requestTime = System.currentTimeMillis();
                long latestGeneration =
                        Math.max(
                                requestTime,
                                Math.max(
                                        prefs.getLong("flutter.vpn_surface_transition_generation", 0L),
                                        prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L))
                                        + 1L);
                SharedPreferences.Editor editor = prefs.edit()
                        .putLong("flutter.vpn_surface_latest_intent_generation", latestGeneration)
                        .remove("flutter.vpn_surface_terminal_generation")
                        .remove("flutter.vpn_surface_terminal_desired_running")
                        .remove("flutter.vpn_surface_terminal_success");
                if (reconnect) {
                    editor.putString("flutter.vpn_surface_transition", "starting")
                            .remove("flutter.vpn_surface_transition_backend")
                            .putLong("flutter.vpn_surface_transition_started_at_ms", requestTime)
                            .putLong("flutter.vpn_surface_transition_generation", latestGeneration)
                            .putBoolean("flutter.vpn_surface_transition_requires_restart", true)
                            .putString("flutter.vpn_surface_transition_phase", "preparing");
                } else {
                    editor.remove("flutter.vpn_surface_transition");
                    editor.remove("flutter.vpn_surface_transition_backend");
                    editor.remove("flutter.vpn_surface_transition_started_at_ms");
                    editor.remove("flutter.vpn_surface_transition_generation");
                    editor.remove("flutter.vpn_surface_transition_requires_restart");
                    editor.remove("flutter.vpn_surface_transition_phase");
                }
                editor.commit();
                selection = new ReservedServerSelection(latestGeneration, reconnect, reconnect);
            }
        }
        NorroFenStore.refreshWidgetsAndTiles(appContext);
        return selection;
    }

    /**
     * Resumes a stored transition that no command is executing: it completes, clears or waits on
     * it from live backend state, and otherwise claims the command slot and re-runs it.
     */
    public final void reconcileVpn(Context context) {
        String requestedBackend;
        PendingNorroFenCommand transition;
        Context appContext = context.getApplicationContext();
        synchronized (lock) {
            if (commandInFlight.get()) {
                return;
            }
            transition = NorroFenStore.readTransition(appContext, null);
            if (transition == null) {
                return;
            }
            // A start still in PREPARING waits for the app, for example the permission flow opened
            // by openAppForPermission.
            if (transition.phase == AmneziaWgPhase.PREPARING && transition.desiredRunning) {
                return;
            }
            String backend = transition.backend;
            if (backend == null) {
                backend = transition.desiredRunning
                        ? resolveLastBackend(getPreferences(appContext))
                        : null;
            }
            Set<String> active;
            try {
                active = activeBackends(appContext);
            } catch (Throwable e) {
                // Backend checks that throw are treated as empty sets, which makes the stop branch
                // below treat the stop as finished.
                active = Collections.emptySet();
            }
            Set<String> running;
            try {
                running = runningBackends(appContext);
            } catch (Throwable e) {
                running = Collections.emptySet();
            }
            if (transition.desiredRunning) {
                AmneziaWgPhase phase = transition.phase;
                // During a restart, the requested backend being up does not mean the transition is
                // done, because the old tunnel may still be stopping.
                boolean restarting =
                        phase == AmneziaWgPhase.RESTART_STOPPING
                                || (phase == AmneziaWgPhase.PENDING && transition.requiresRestart);
                boolean startDispatched = phase == AmneziaWgPhase.START_DISPATCHED;
                // The requested backend is up and no other backend is active.
                if (!restarting
                        && backend != null
                        && running.contains(backend)
                        && (active.isEmpty() || (active.size() == 1 && active.contains(backend)))) {
                    markVpnEnabled(appContext, backend);
                    NorroFenStore.clearTransition(appContext, transition.generation);
                    NorroFenStore.refreshWidgetsAndTiles(appContext);
                    return;
                }
                // The requested backend is still starting on its own.
                if (!restarting
                        && backend != null
                        && active.contains(backend)
                        && active.size() == 1) {
                    NorroFenStore.refreshWidgetsAndTiles(appContext);
                    return;
                }
                // A dispatched start with nothing left active has ended without a running tunnel,
                // so the transition is cleared without marking the VPN enabled.
                if (startDispatched && active.isEmpty()) {
                    NorroFenStore.clearTransition(appContext, transition.generation);
                    NorroFenStore.refreshWidgetsAndTiles(appContext);
                    return;
                }
            } else if (active.isEmpty()) {
                markVpnDisabled(appContext);
                NorroFenStore.clearTransition(appContext, transition.generation);
                NorroFenStore.refreshWidgetsAndTiles(appContext);
                return;
            }
            // Re-read with a generation filter; a null result means the transition changed since
            // the first read, so nothing is re-run.
            PendingNorroFenCommand next =
                    NorroFenStore.readTransition(
                            appContext,
                            transition.generation);
            if (next == null) {
                return;
            }
            // Claims the command slot and discards any queued request state before running the
            // stored transition outside the lock.
            commandInFlight.set(true);
            desiredRunning = next.desiredRunning;
            requestedBackend = next.backend == null ? backend : next.backend;
            requestedOverride = null;
            pendingGeneration = null;
            pendingBackend = null;
            pendingRequiresRestart = false;
            pendingCallback = null;
        }
        executeSurfaceAction(
                appContext,
                transition.desiredRunning,
                transition.generation,
                requestedBackend,
                transition.requiresRestart,
                null);
    }

    /**
     * beginPreparing returns the generation to hand to the app, or null to do nothing; only a
     * positive value opens MainActivity.
     */
    public static void openAppForPermission(Context context, long generation, String backend) {
        Context appContext = context.getApplicationContext();
        Long currentPending = NorroFenStore.beginPreparing(appContext, generation, backend);
        if (currentPending == null) {
            return;
        }
        long pendingValue = currentPending;
        if (pendingValue > 0L) {
            try {
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK is required when starting an activity from a context that is not an
                // activity, and SINGLE_TOP reuses a MainActivity already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(buildPermissionUri(pendingValue));
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                Log.w("DoDoVpnToggle", "Unable to open the app for VPN permission", e);
            }
        }
        // Reached when the generation is not positive or the activity could not be started, so the
        // preparing state is cleared instead of being left waiting.
        NorroFenStore.clearPreparing(context, pendingValue);
    }

    /**
     * The generation goes into a query parameter under the app's own scheme and the vpn-permission
     * authority, so the opened activity can tie the permission result to this transition.
     */
    public static Uri buildPermissionUri(long generation) {
        return new Uri.Builder()
                .scheme("dodoapp")
                .authority("vpn-permission")
                .appendQueryParameter("generation", String.valueOf(generation))
                .build();
    }
}
