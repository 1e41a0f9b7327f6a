/*
 * Runs start and stop requests for the Xray VPN service one at a time through a single queue.
 * Public entry points validate input and call enqueue, which merges duplicate requests, drops
 * queued starts that a newer start replaces, and puts a synthetic STOP barrier ahead of a start
 * when the service may still be up. dispatchNextOperation sends one intent tagged with a
 * generation number and a result receiver. The service's acknowledgement, arriving through that
 * receiver or a package-scoped broadcast, goes to completeOperation, which updates the shared
 * AppConfigs state, notifies callbacks and schedules the next item. A timeout ends operations that
 * never answer, and RESTART_BARRIER keeps a lingering, already torn-down service record from
 * blocking or misleading later checks.
 */
package dev.cydenor.flutter_v2ray_client.v2ray;

import app.geo.install.NotificationChannels;

import format.ByteFormatter;

import app.network.LanSharingParser;
import app.network.LanSharingSettings;
import app.network.LanSharingTunnel;

import app.storage.FlutterPrefs;

import app.vpn.AppTunnelAccess;
import app.vpn.ConnectionCache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.Utilities;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.V2rayConfig;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.V2rayRuntimeState;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.collections.ArraysKt;

/**
 * Holds only static state and methods, so every caller in the process shares one queue, one active
 * operation and one registered receiver.
 */
public abstract class V2rayController {
    /**
     * notifySuccess and notifyFailure catch any Throwable a callback throws, so a faulty callback
     * cannot break queue processing or block delivery to other callbacks.
     */
    public interface OperationCallback {
        void onSuccess();

        void onError(String code, String message);
    }

    /**
     * One start or stop request, either waiting in OPERATION_QUEUE or active. Its callback list
     * grows when later identical requests are merged into it, and its generation is what
     * acknowledgements, timeouts and retries are matched against.
     */
    public static final class PendingOperation {
        /**
         * Appended to by enqueue under OPERATION_LOCK while the operation is queued or active. It
         * is read only after completeOperation has detached the operation.
         */
        final List<OperationCallback> callbacks = new ArrayList<>();
        /**
         * Taken when the object is built, so a barrier created inside enqueue gets a larger number
         * than the START it precedes. Dispatch order comes from queue position, not from this
         * number.
         */
        final long generation = NEXT_GENERATION.getAndIncrement();
        final Context context;
        final AppConfigs.V2RAY_SERVICE_COMMANDS command;
        final AppConfigs.V2RAY_CONNECTION_MODES mode;
        final V2rayConfig config;
        /**
         * True only for STOPs that enqueue inserts itself. enqueue may remove these when the START
         * they guard is replaced; it never removes a user's STOP.
         */
        final boolean syntheticBarrier;
        /**
         * Set at dispatch and removed from MAIN_HANDLER on completion, so a completed operation
         * never times out.
         */
        Runnable timeoutRunnable;
        /**
         * Only limits the "waiting for teardown" log to once per operation; the 50 ms retries
         * continue whatever its value.
         */
        boolean waitingForServiceTeardown;
        /**
         * These three fields record the service record observed when a STOP was dispatched. They
         * stay 0 or null for STOPs that found no service and for all STARTs, and completeOperation
         * passes them to RESTART_BARRIER.confirm.
         */
        int dispatchedServicePid;
        long dispatchedServiceActiveSince;
        String dispatchedServiceClass;

        public PendingOperation(
                Context context,
                AppConfigs.V2RAY_SERVICE_COMMANDS command,
                AppConfigs.V2RAY_CONNECTION_MODES mode,
                V2rayConfig config,
                OperationCallback callback
        ) {
            this(context, command, mode, config, callback, false);
        }

        public PendingOperation(
                Context context,
                AppConfigs.V2RAY_SERVICE_COMMANDS command,
                AppConfigs.V2RAY_CONNECTION_MODES mode,
                V2rayConfig config,
                OperationCallback callback,
                boolean syntheticBarrier
        ) {
            // Only the application context is kept, because the operation can outlive the caller
            // for up to the timeout.
            this.context = context.getApplicationContext();
            this.command = command;
            this.mode = mode;
            this.config = config;
            this.syntheticBarrier = syntheticBarrier;
            // Barriers pass a null callback, so their list stays empty until a matching request is
            // merged into them.
            if (callback != null) {
                callbacks.add(callback);
            }
        }

        /**
         * Decides whether a new request can share this operation's outcome instead of running
         * again. For example, two STARTs in the same mode with identical remark, JSON and the
         * other listed fields count as the same request.
         */
        public boolean sameRequest(PendingOperation other) {
            if (other == null || command != other.command || mode != other.mode) {
                return false;
            }
            // Any two STOPs in the same mode are the same request. Their config is null and is not
            // compared.
            if (command == AppConfigs.V2RAY_SERVICE_COMMANDS.STOP_SERVICE) {
                return true;
            }
            // A STARTs compare field by field, and a null config on either side means not the
            // same. Fields not listed here, such as APP_TUNNEL_PORT and NETWORK_SWITCH_KEY, are
            // ignored, so requests that differ only in those fields are merged.
            return config != null && other.config != null
                    && Objects.equals(config.REMARK, other.config.REMARK)
                    && Objects.equals(
                    config.V2RAY_FULL_JSON_CONFIG,
                    other.config.V2RAY_FULL_JSON_CONFIG
            )
                    && Objects.equals(config.GEO_DATA_SCOPE, other.config.GEO_DATA_SCOPE)
                    && Objects.equals(config.BLOCKED_APPS, other.config.BLOCKED_APPS)
                    && Objects.equals(config.BYPASS_SUBNETS, other.config.BYPASS_SUBNETS)
                    && config.LAN_SHARING_PORT == other.config.LAN_SHARING_PORT
                    && Objects.equals(config.LAN_SHARING_USER, other.config.LAN_SHARING_USER)
                    && Objects.equals(config.LAN_SHARING_PASSWORD, other.config.LAN_SHARING_PASSWORD);
        }
    }

    /**
     * Both limits run from dispatch, so the 50 ms teardown polls in dispatchServiceIntent count
     * against them.
     */
    private static final long START_TIMEOUT_MS = 25_000L;
    private static final long STOP_TIMEOUT_MS = 15_000L;
    /**
     * Guards activeOperation, OPERATION_QUEUE, controllerReceiver and applicationContext.
     * AppConfigs fields are written both inside and outside it.
     */
    private static final Object OPERATION_LOCK = new Object();
    /**
     * Runs timeouts, teardown polls, deferred error callbacks and the dispatch that follows each
     * completion.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    // Generations start from the monotonic clock so they keep increasing across controller resets.
    private static final AtomicLong NEXT_GENERATION =
            new AtomicLong(Math.max(1L, SystemClock.elapsedRealtimeNanos()));

    /**
     * Operations waiting to be dispatched. The head goes next, and the active operation has
     * already been removed from it.
     */
    private static final ArrayDeque<PendingOperation> OPERATION_QUEUE = new ArrayDeque<>();
    /**
     * Built with the service class name. The methods that call it record the torn-down record on a
     * confirmed STOP, test records with matches, call consume after dispatching a START, and clear
     * it when a START completes.
     */
    private static final XrayRestartBarrier RESTART_BARRIER =
            new XrayRestartBarrier(
                    15000L,
                    V2rayVPNService.class.getName()
            );

    /**
     * Created on first use and reused afterwards. It receives state updates and operation results
     * sent as broadcasts.
     */
    private static BroadcastReceiver controllerReceiver;
    /**
     * Refreshed by every ensureControllerReceiver call. While it is null, getConnectionMode and
     * getConnectionState return the cached AppConfigs values without inspecting services.
     */
    private static Context applicationContext;
    /**
     * The dispatched operation awaiting its acknowledgement. While it is non-null,
     * dispatchNextOperation does nothing.
     */
    private static PendingOperation activeOperation;

    /**
     * Copies assets, stores the notification icon id and name in AppConfigs, and registers the
     * controller receiver so broadcasts are heard before any start.
     */
    public static void init(Context context, int IconDrawableId, String IconDrawableName) {
        Context appContext = context.getApplicationContext();
        Utilities.copyAssets(appContext);
        AppConfigs.APPLICATION_ICON = IconDrawableId;
        AppConfigs.APPLICATION_NAME = IconDrawableName;
        ensureControllerReceiver(appContext);
    }

    /**
     * Validates the request, builds the Xray configuration and queues a START operation.
     */
    public static void StartV2ray(
            Context context,
            String remark,
            String config,
            ArrayList<String> blocked_applications,
            ArrayList<String> bypass_subnets,
            String geoDataScope,
            AppConfigs.V2RAY_CONNECTION_MODES connectionMode,
            String networkSwitchKey,
            OperationCallback callback
    ) {
        // Registered before validation, so even a rejected request leaves the receiver in place.
        ensureControllerReceiver(context);
        // A non-null scope must be exactly 64 lowercase hex characters; an uppercase or shorter
        // value is rejected. Errors are posted to the main thread, so the callback runs after this
        // method returns and nothing is queued.
        if (geoDataScope != null && !geoDataScope.matches("[0-9a-f]{64}")) {
            reportInvalidGeoDataScope(callback);
            return;
        }
        // A null result means the JSON could not be turned into a config, and the request ends
        // there.
        V2rayConfig v2rayConfig = Utilities.parseV2rayJsonFile(
                remark, config, blocked_applications, bypass_subnets
        );
        if (v2rayConfig == null) {
            reportInvalidConfig(callback);
            return;
        }

        v2rayConfig.GEO_DATA_SCOPE = geoDataScope;
        // Unlike the geo scope, a malformed key is not an error: anything other than 32 lowercase
        // hex characters is silently replaced by null.
        v2rayConfig.NETWORK_SWITCH_KEY =
                networkSwitchKey == null || !networkSwitchKey.matches("[0-9a-f]{32}")
                        ? null
                        : networkSwitchKey;
        // Only VPN_TUN gets app-tunnel credentials and LAN sharing values. Any other mode clears
        // the cached tunnel access.
        if (connectionMode == AppConfigs.V2RAY_CONNECTION_MODES.VPN_TUN) {
            // Reserve a free loopback port for the app tunnel; null when none can be bound.
            Integer tunnelPort;
            // Port 0 lets the system choose a free port on 127.0.0.1. try-with-resources closes
            // the socket right after the port is read, so the number is only known to be free at
            // that moment.
            try (ServerSocket socket = new ServerSocket(
                    0, 1, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}))) {
                tunnelPort = socket.getLocalPort();
            } catch (Throwable error) {
                tunnelPort = null;
            }
            AppTunnelAccess generated = null;
            if (tunnelPort != null) {
                // Uses 24 random bytes each for the user and the password. With empty separators
                // and limit -1, joinToString joins every byte as formatted by ByteFormatter, so
                // the "..." truncation text never appears.
                SecureRandom random = ConnectionCache.random;
                byte[] userBytes = new byte[24];
                random.nextBytes(userBytes);
                String tunnelUser = ArraysKt.joinToString(
                        userBytes, "", "", "", -1, "...", new ByteFormatter(11)
                );
                byte[] passwordBytes = new byte[24];
                random.nextBytes(passwordBytes);
                String tunnelPassword = ArraysKt.joinToString(
                        passwordBytes, "", "", "", -1, "...", new ByteFormatter(11)
                );
                // Constructor arguments are in the order user, port, password.
                generated = new AppTunnelAccess(tunnelUser, tunnelPort, tunnelPassword);
            }
            // Stored even when null, so a failed port lookup does not leave credentials from an
            // earlier connection cached.
            ConnectionCache.cachedService = generated;
            if (generated != null) {
                v2rayConfig.APP_TUNNEL_PORT = generated.port;
                v2rayConfig.APP_TUNNEL_USER = generated.user;
                v2rayConfig.APP_TUNNEL_PASSWORD = generated.password;
            }
            // A null result leaves the config's LAN sharing fields untouched.
            LanSharingTunnel lanCredentials = readLanSharing(context);
            if (lanCredentials != null) {
                v2rayConfig.LAN_SHARING_PORT = lanCredentials.port;
                v2rayConfig.LAN_SHARING_USER = lanCredentials.password;
                v2rayConfig.LAN_SHARING_PASSWORD = lanCredentials.username;
            }
        } else {
            ConnectionCache.cachedService = null;
        }
        // Validation has passed here. enqueue decides whether this START is merged, queued behind
        // a barrier, or dispatched straight away.
        enqueue(new PendingOperation(
                context,
                AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE,
                connectionMode,
                v2rayConfig,
                callback
        ));
    }

    /**
     * Clears the cached tunnel access at once, before the STOP is dispatched, and stops whatever
     * mode AppConfigs currently records.
     */
    public static void StopV2ray(
            Context context,
            OperationCallback callback
    ) {
        ensureControllerReceiver(context);
        ConnectionCache.cachedService = null;
        enqueue(new PendingOperation(
                context,
                AppConfigs.V2RAY_SERVICE_COMMANDS.STOP_SERVICE,
                AppConfigs.V2RAY_CONNECTION_MODE,
                null,
                callback
        ));
    }

    /**
     * Adds an operation under the lock and then tries to dispatch. Starts replaced here are failed
     * later on the main thread, outside the lock.
     */
    private static void enqueue(PendingOperation operation) {
        // Filled inside the lock but notified only after it is released, so callbacks never run
        // while OPERATION_LOCK is held.
        List<PendingOperation> replacedStarts = new ArrayList<>();

        synchronized (OPERATION_LOCK) {
            // Reuse the active operation only when nothing is queued behind it.
            if (activeOperation != null && OPERATION_QUEUE.isEmpty()
                    && activeOperation.sameRequest(operation)) {
                activeOperation.callbacks.addAll(operation.callbacks);
                Log.d("V2rayController", "Coalesced operation into active generation="
                        + activeOperation.generation);
                return;
            }

            // Merging into the tail is only done with the last queued item. For example, with
            // queue [STOP, START A], a new START A joins it, but a new STOP is queued after START
            // A.
            PendingOperation queuedTail = OPERATION_QUEUE.peekLast();
            if (queuedTail != null && queuedTail.sameRequest(operation)) {
                queuedTail.callbacks.addAll(operation.callbacks);
                Log.d("V2rayController", "Coalesced operation into queued generation="
                        + queuedTail.generation);
                return;
            }

            if (operation.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE) {
                // Newer start intent overrides any older start that has not started.
                while (!OPERATION_QUEUE.isEmpty()) {
                    PendingOperation tail = OPERATION_QUEUE.peekLast();
                    if (tail.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE) {
                        replacedStarts.add(OPERATION_QUEUE.removeLast());
                        // Drop the synthetic barrier that was queued in front of the removed start.
                        PendingOperation previous = OPERATION_QUEUE.peekLast();
                        if (previous != null && previous.syntheticBarrier) {
                            OPERATION_QUEUE.removeLast();
                        }
                        continue;
                    }
                    // Only synthetic barriers are dropped; a user stop stays queued.
                    if (tail.syntheticBarrier) {
                        OPERATION_QUEUE.removeLast();
                        continue;
                    }
                    break;
                }

                // Decide from the last effective command whether the service must be proven
                // absent before this START is dispatched.
                boolean requiresDisconnectProof =
                        AppConfigs.V2RAY_STATE != AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED
                                || hasXrayServiceBlockingStart(operation.context);
                // The barrier stops the mode of the last effective operation, so it targets the
                // same setup that operation started.
                AppConfigs.V2RAY_CONNECTION_MODES stopMode = AppConfigs.V2RAY_CONNECTION_MODE;
                PendingOperation active = activeOperation;
                if (active != null) {
                    requiresDisconnectProof =
                            active.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE;
                    stopMode = active.mode;
                }
                for (PendingOperation queued : OPERATION_QUEUE) {
                    requiresDisconnectProof =
                            queued.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE;
                    stopMode = queued.mode;
                }
                if (requiresDisconnectProof) {
                    // The barrier has no config and no callbacks, so its success or failure
                    // reaches no caller. If it fails, completeOperation still cancels the START
                    // behind it.
                    PendingOperation barrier = new PendingOperation(
                            operation.context,
                            AppConfigs.V2RAY_SERVICE_COMMANDS.STOP_SERVICE,
                            stopMode,
                            null,
                            null,
                            true
                    );
                    OPERATION_QUEUE.addLast(barrier);
                    Log.i("V2rayController", "Inserted DISCONNECTED barrier generation="
                            + barrier.generation
                            + " before START generation=" + operation.generation);
                }
            }
            OPERATION_QUEUE.addLast(operation);
        }

        if (!replacedStarts.isEmpty()) {
            // Copied and posted so superseded callers hear about it asynchronously on the main
            // thread, after enqueue returns.
            List<PendingOperation> cancelledCopy = new ArrayList<>(replacedStarts);
            MAIN_HANDLER.post(() ->
                    failSupersededOperations(cancelledCopy)
            );
        }
        // Called outside the lock. It does nothing when an operation is already active, and the
        // current one's completion will dispatch this one.
        dispatchNextOperation();
    }

    /**
     * Moves the queue head to active and arms its timeout under the lock, then sends the intent
     * outside the lock.
     */
    private static void dispatchNextOperation() {
        PendingOperation operation;
        synchronized (OPERATION_LOCK) {
            if (activeOperation != null) {
                return;
            }
            operation = OPERATION_QUEUE.pollFirst();
            if (operation == null) {
                return;
            }
            activeOperation = operation;
            // The runnable carries only the generation, so a timeout that fires after completion
            // finds no matching active operation and returns.
            operation.timeoutRunnable = () -> onOperationTimeout(operation.generation);
            long timeoutMs = operation.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE
                    ? START_TIMEOUT_MS
                    : STOP_TIMEOUT_MS;
            // Armed before the intent is sent, so even a dispatch stuck waiting for teardown ends
            // in OPERATION_TIMEOUT.
            MAIN_HANDLER.postDelayed(operation.timeoutRunnable, timeoutMs);
        }

        // Dispatch can throw, for example when service inspection fails. Any throwable completes
        // the operation as DISPATCH_FAILED, which also schedules the next one.
        try {
            dispatchServiceIntent(operation);
        } catch (Throwable error) {
            Log.e("V2rayController", "Unable to dispatch generation=" + operation.generation, error);
            completeOperation(
                    operation.generation,
                    false,
                    "DISPATCH_FAILED",
                    describe(error),
                    null
            );
        }
    }

    /**
     * Sends the service command, or finishes the operation without sending one. A STOP with no
     * service, or one whose record the barrier already matches, completes at once. A START while a
     * record still blocks, or a STOP for a service not counted as running, polls every 50 ms.
     */
    private static void dispatchServiceIntent(PendingOperation operation) {
        Context context = operation.context;
        Class<?> targetService = V2rayVPNService.class;
        if (operation.command == AppConfigs.V2RAY_SERVICE_COMMANDS.STOP_SERVICE) {
            // Throws IllegalStateException if services cannot be listed. The caller turns that
            // into DISPATCH_FAILED.
            android.app.ActivityManager.RunningServiceInfo runningService =
                    findRunningXrayService(context, false);
            targetService = xrayServiceClass(runningService);
            if (targetService == null) {
                // No running service: STOP is already satisfied without starting one.
                Log.i("V2rayController", "Completed STOP without creating an absent Xray service, generation="
                        + operation.generation);
                // Completes synchronously inside the dispatch. completeOperation posts the next
                // dispatch instead of running it here.
                completeOperation(
                        operation.generation,
                        true,
                        null,
                        null,
                        AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED
                );
                return;
            }
            // Bind the STOP to the observed ServiceRecord.
            operation.dispatchedServicePid = runningService.pid;
            operation.dispatchedServiceActiveSince = runningService.activeSince;
            operation.dispatchedServiceClass = runningService.service.getClassName();
            // The observed record is one whose teardown was already confirmed. Completing with
            // teardownComplete true and the record's pid and class lets confirm record the proof
            // again.
            if (RESTART_BARRIER.matches(
                    operation.dispatchedServicePid,
                    operation.dispatchedServiceActiveSince,
                    operation.dispatchedServiceClass,
                    android.os.SystemClock.elapsedRealtime()
            )) {
                Log.i(
                        "V2rayController",
                        "Completed STOP for an already torn-down Xray ServiceRecord, generation="
                                + operation.generation
                );
                completeOperation(
                        operation.generation,
                        true,
                        null,
                        null,
                        AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED,
                        true,
                        runningService.pid,
                        runningService.service.getClassName()
                );
                return;
            }
        }
        // Waits until no blocking record remains. Each 50 ms retry re-checks from the top, and
        // after START_TIMEOUT_MS the timeout fails the START.
        if (operation.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE &&
                hasXrayServiceBlockingStart(context)) {
            // The flag only stops the log line repeating on each poll.
            if (!operation.waitingForServiceTeardown) {
                operation.waitingForServiceTeardown = true;
                Log.i("V2rayController", "Waiting for the previous Xray service to finish teardown before START generation="
                        + operation.generation);
            }
            MAIN_HANDLER.postDelayed(
                    () -> retryDispatchAfterTeardown(operation.generation), 50L
            );
            return;
        }
        // A STOP for a service that is present but no longer running waits for it to disappear.
        if (operation.command == AppConfigs.V2RAY_SERVICE_COMMANDS.STOP_SERVICE &&
                !isV2rayRunning(context)) {
            if (!operation.waitingForServiceTeardown) {
                operation.waitingForServiceTeardown = true;
                Log.i("V2rayController", "Waiting for an already-disconnected Xray service to disappear, generation="
                        + operation.generation);
            }
            MAIN_HANDLER.postDelayed(
                    () -> retryDispatchAfterTeardown(operation.generation), 50L
            );
            return;
        }
        // Reached only when the command will really be sent, so a later wait logs again.
        operation.waitingForServiceTeardown = false;
        Intent intent = new Intent(context, targetService);
        // The service reads these extras. It echoes OPERATION_GENERATION back in its
        // acknowledgement, and each dispatch gets a fresh result receiver.
        intent.putExtra("COMMAND", operation.command);
        intent.putExtra("OPERATION_GENERATION", operation.generation);
        intent.putExtra("OPERATION_RESULT_RECEIVER", createOperationResultReceiver());
        if (operation.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE) {
            // Globals are set before the service starts, so state readers see CONNECTING and the
            // new config while the START is pending.
            AppConfigs.V2RAY_CONNECTION_MODE = operation.mode;
            AppConfigs.V2RAY_CONFIG = operation.config;
            AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_CONNECTING;
            intent.putExtra("V2RAY_CONFIG", operation.config);
            // On API 26 and above the start goes through the foreground helper; older versions use
            // a plain startService.
            if(Build.VERSION.SDK_INT > 25)
                NotificationChannels.startForegroundCompat(context, intent);
            else
                context.startService(intent);
            RESTART_BARRIER.consume();
        } else {
            // A STOP is sent to the service that is already running; targetService came from the
            // record found above.
            context.startService(intent);
        }
        Log.i("V2rayController", "Dispatched " + operation.command +
                " generation=" + operation.generation + ", mode=" + operation.mode);
    }

    /**
     * Receiver handed to the service so it can report the operation result back
     * to this controller.
     */
    private static ResultReceiver createOperationResultReceiver() {
        // Results are delivered on MAIN_HANDLER. A null bundle is dropped, and the bundle is
        // copied into an Intent so the broadcast path and this path share one parser.
        return new ResultReceiver(MAIN_HANDLER) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultData == null) {
                    return;
                }
                Intent result = new Intent();
                result.putExtras(resultData);
                handleOperationResult(result);
            }
        };
    }

    /**
     * Matches a service acknowledgement against the active operation and completes it.
     */
    private static void handleOperationResult(Intent result) {
        // Missing extras fall back to generation -1, success false, pid 0 and null strings. A
        // generation of -1 never matches, because generations start at 1 or more.
        long generation = result.getLongExtra("OPERATION_GENERATION", -1L);
        boolean success = result.getBooleanExtra("OPERATION_SUCCESS", false);
        String finalStateName = result.getStringExtra("OPERATION_STATE");
        String commandName = result.getStringExtra("OPERATION_COMMAND");
        String errorMessage = result.getStringExtra("OPERATION_ERROR");
        boolean teardownComplete = result.getBooleanExtra(
                "OPERATION_TEARDOWN_COMPLETE",
                false
        );
        int servicePid = result.getIntExtra("OPERATION_SERVICE_PID", 0);
        String serviceClassName = result.getStringExtra("OPERATION_SERVICE_CLASS");

        PendingOperation current;
        synchronized (OPERATION_LOCK) {
            current = activeOperation;
        }
        // Drops acknowledgements for operations already finished, for example one that arrives
        // after its timeout fired.
        if (current == null || current.generation != generation) {
            Log.w("V2rayController", "Ignoring stale operation ACK generation=" + generation);
            return;
        }
        // A null or different command name is ignored rather than treated as a failure, so the
        // operation keeps waiting until a proper acknowledgement or the timeout.
        if (!current.command.name().equals(commandName)) {
            Log.e("V2rayController", "Ignoring mismatched ACK generation="
                    + generation + ", command=" + commandName);
            return;
        }

        AppConfigs.V2RAY_STATES requiredState =
                current.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE
                        ? AppConfigs.V2RAY_STATES.V2RAY_CONNECTED
                        : AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
        // A reported success counts only with the required end state. A START that answers success
        // with CONNECTING becomes a failure whose message names both states.
        if (success && !requiredState.name().equals(finalStateName)) {
            success = false;
            errorMessage = "Service acknowledged "
                    + finalStateName + " while " + requiredState.name() + " was required";
        }
        // An unknown state name leaves finalState null, which completeOperation treats as "state
        // not reported".
        AppConfigs.V2RAY_STATES finalState = null;
        if (finalStateName != null) {
            try {
                finalState = AppConfigs.V2RAY_STATES.valueOf(finalStateName);
            } catch (IllegalArgumentException error) {
                Log.w("V2rayController", "Ignoring invalid terminal state in ACK generation=" +
                        generation + ": " + finalStateName);
            }
        }
        // Failure codes take the form START_SERVICE_FAILED or STOP_SERVICE_FAILED. The default
        // message is also passed on success, where it is ignored.
        completeOperation(
                generation,
                success,
                success ? null : current.command.name() + "_FAILED",
                errorMessage == null ? "Xray service operation failed" : errorMessage,
                finalState,
                teardownComplete,
                servicePid,
                serviceClassName
        );
    }

    /**
     * Shorthand for completions that carry no teardown proof: teardown false, pid 0, no class
     * name.
     */
    private static void completeOperation(
            long generation,
            boolean success,
            String errorCode,
            String errorMessage,
            AppConfigs.V2RAY_STATES finalState
    ) {
        completeOperation(
                generation,
                success,
                errorCode,
                errorMessage,
                finalState,
                false,
                0,
                null
        );
    }

    /**
     * Finishes the active operation with the given generation. It updates the restart barrier and
     * AppConfigs, notifies callbacks outside the lock, and posts the next dispatch.
     */
    private static void completeOperation(
            long generation,
            boolean success,
            String errorCode,
            String errorMessage,
            AppConfigs.V2RAY_STATES finalState,
            boolean teardownComplete,
            int servicePid,
            String serviceClassName
    ) {
        PendingOperation completed;
        List<PendingOperation> cancelledStarts = new ArrayList<>();
        synchronized (OPERATION_LOCK) {
            // Only the first completion for a generation acts. A timeout and an acknowledgement
            // racing for the same operation cannot both notify callbacks.
            if (activeOperation == null || activeOperation.generation != generation) {
                return;
            }
            completed = activeOperation;
            activeOperation = null;
            if (completed.command == AppConfigs.V2RAY_SERVICE_COMMANDS.STOP_SERVICE) {
                // Given the record captured at dispatch and the pid and class the service
                // reported, so the barrier can tie the teardown to one specific service record.
                if (RESTART_BARRIER.confirm(
                        completed.generation,
                        generation,
                        completed.command.name(),
                        success,
                        finalState == null ? null : finalState.name(),
                        teardownComplete,
                        completed.dispatchedServicePid,
                        completed.dispatchedServiceActiveSince,
                        completed.dispatchedServiceClass,
                        servicePid,
                        serviceClassName,
                        android.os.SystemClock.elapsedRealtime()
                )) {
                    Log.i("V2rayController", "Accepted completed teardown proof generation="
                            + generation + ", pid=" + servicePid);
                }
            } else {
                // Any finished START, successful or not, drops the stored teardown record.
                RESTART_BARRIER.clear();
            }
            if (completed.timeoutRunnable != null) {
                MAIN_HANDLER.removeCallbacks(completed.timeoutRunnable);
            }
            // On success the state follows the command: START gives CONNECTED, STOP gives
            // DISCONNECTED and also clears the saved config.
            if (success) {
                AppConfigs.V2RAY_STATE =
                        completed.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE
                                ? AppConfigs.V2RAY_STATES.V2RAY_CONNECTED
                                : AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
                if (completed.command == AppConfigs.V2RAY_SERVICE_COMMANDS.STOP_SERVICE) {
                    AppConfigs.V2RAY_CONFIG = null;
                }
            } else {
                // A failed START uses the reported end state if there is one. Otherwise it checks
                // whether the service is running, and a false result also clears the config.
                if (completed.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE) {
                    if (finalState == AppConfigs.V2RAY_STATES.V2RAY_CONNECTED) {
                        AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_CONNECTED;
                    } else if (finalState == AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED) {
                        AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
                        AppConfigs.V2RAY_CONFIG = null;
                    } else if (isV2rayRunning(completed.context)) {
                        AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_CONNECTED;
                    } else {
                        AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
                        AppConfigs.V2RAY_CONFIG = null;
                    }
                } else {
                    // A failed STOP changes state only when the service reported one, and it
                    // empties the queue even when it is a synthetic barrier.
                    if (finalState != null) {
                        AppConfigs.V2RAY_STATE = finalState;
                        if (finalState == AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED) {
                            AppConfigs.V2RAY_CONFIG = null;
                        }
                    }
                    // A failed STOP cancels everything queued behind it.
                    while (!OPERATION_QUEUE.isEmpty()) {
                        cancelledStarts.add(OPERATION_QUEUE.removeFirst());
                    }
                }
            }
        }

        // Callbacks run outside the lock, on whichever thread completed the operation.
        if (success) {
            notifySuccess(completed.callbacks);
        } else {
            notifyFailure(
                    completed.callbacks,
                    errorCode == null ? "OPERATION_FAILED" : errorCode,
                    errorMessage == null ? "Xray operation failed" : errorMessage
            );
        }
        for (PendingOperation cancelled : cancelledStarts) {
            notifyFailure(
                    cancelled.callbacks,
                    "PREVIOUS_STOP_FAILED",
                    "The previous Xray tunnel did not stop; " +
                            "queued operation was cancelled"
            );
        }
        // Posted rather than called directly, so a dispatch that completes synchronously does not
        // recurse into the next dispatch.
        MAIN_HANDLER.post(V2rayController::dispatchNextOperation);
    }

    /**
     * Fires from MAIN_HANDLER. Returns if the operation already completed, otherwise sends cleanup
     * and fails the operation with OPERATION_TIMEOUT.
     */
    private static void onOperationTimeout(long generation) {
        PendingOperation current;
        synchronized (OPERATION_LOCK) {
            current = activeOperation;
            if (current == null || current.generation != generation) {
                return;
            }
        }

        Log.e("V2rayController", "Timed out waiting for " + current.command
                + " generation=" + generation);
        // Cleanup is sent before completion, so the next queued operation is dispatched after the
        // stop intent.
        sendBestEffortCleanup(current);
        completeOperation(
                generation,
                false,
                "OPERATION_TIMEOUT",
                current.command + " did not reach its final state before timeout",
                null
        );
    }

    private static void sendBestEffortCleanup(PendingOperation timedOutOperation) {
        // Only a timed-out START gets a cleanup stop; a timed-out STOP sends nothing more.
        if (timedOutOperation.command
                != AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE) {
            return;
        }
        Class<?> targetService;
        try {
            targetService = findRunningXrayServiceClass(timedOutOperation.context, false);
        } catch (RuntimeException error) {
            Log.w("V2rayController", "Skipping timeout cleanup because service state is unknown", error);
            return;
        }
        if (targetService == null) {
            Log.i("V2rayController", "Skipping timeout cleanup because no Xray service is running");
            return;
        }

        try {
            Intent cleanup = new Intent(timedOutOperation.context, targetService);
            cleanup.putExtra("COMMAND", AppConfigs.V2RAY_SERVICE_COMMANDS.STOP_SERVICE);
            // Generation zero carries no result receiver and matches no queued operation.
            cleanup.putExtra("OPERATION_GENERATION", 0L);
            timedOutOperation.context.startService(cleanup);
        } catch (Exception error) {
            Log.w("V2rayController", "Best-effort timeout cleanup could not be dispatched", error);
        }
    }

    /**
     * Calls each callback in order, including callbacks merged in by duplicate requests.
     */
    private static void notifySuccess(List<OperationCallback> callbacks) {
        for (OperationCallback callback : callbacks) {
            try {
                callback.onSuccess();
            } catch (Throwable error) {
                // One failing callback must not stop delivery to the others.
                Log.w("V2rayController", "Operation callback failed", error);
            }
        }
    }

    private static void notifyFailure(
            List<OperationCallback> callbacks,
            String errorCode,
            String errorMessage
    ) {
        for (OperationCallback callback : callbacks) {
            try {
                callback.onError(errorCode, errorMessage);
            } catch (Throwable error) {
                Log.w("V2rayController", "Operation callback failed", error);
            }
        }
    }

    private static void ensureControllerReceiver(Context context) {
        synchronized (OPERATION_LOCK) {
            // The context is refreshed on every call even when the receiver already exists. The
            // receiver itself is created and registered only once.
            applicationContext = context.getApplicationContext();
            if (controllerReceiver != null) {
                return;
            }
            controllerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    if (intent == null || intent.getAction() == null) {
                        return;
                    }
                    String packageName = receiverContext.getPackageName();
                    // Both actions are prefixed with the package name, so only this app's
                    // broadcasts match.
                    if ((packageName + ".V2RAY_CONNECTION_INFO").equals(intent.getAction())) {
                        // Connection-info broadcasts overwrite the global state directly. A STATE
                        // extra that is not a V2RAY_STATES value is ignored.
                        Serializable state = intent.getSerializableExtra("STATE");
                        if (state instanceof AppConfigs.V2RAY_STATES) {
                            AppConfigs.V2RAY_STATE = (AppConfigs.V2RAY_STATES) state;
                        }
                    } else if ((packageName + ".V2RAY_OPERATION_RESULT").equals(intent.getAction())) {
                        handleOperationResult(intent);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(applicationContext.getPackageName() + ".V2RAY_CONNECTION_INFO");
            filter.addAction(applicationContext.getPackageName() + ".V2RAY_OPERATION_RESULT");
            // On Android 13 and above registration goes through the compat helper; older versions
            // register directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationChannels.registerReceiverCompat(
                        applicationContext,
                        controllerReceiver,
                        filter
                );
            } else {
                applicationContext.registerReceiver(controllerReceiver, filter);
            }
        }
    }

    /**
     * Runs on the main thread from enqueue's posted task. Each replaced START's callbacks get
     * OPERATION_SUPERSEDED.
     */
    private static void failSupersededOperations(List<PendingOperation> cancelledOperations) {
        for (PendingOperation operation : cancelledOperations) {
            notifyFailure(
                    operation.callbacks,
                    "OPERATION_SUPERSEDED",
                    "A newer Xray start request replaced this one"
            );
        }
    }

    /**
     * Posted, so the error reaches the caller after StartV2ray has returned; without a callback
     * the rejection is silent.
     */
    private static void reportInvalidGeoDataScope(OperationCallback callback) {
        if (callback != null) {
            MAIN_HANDLER.post(() -> callback.onError(
                    "INVALID_GEODATA_SCOPE",
                    "GeoData scope is invalid"
            ));
        }
    }

    private static void reportInvalidConfig(OperationCallback callback) {
        if (callback != null) {
            MAIN_HANDLER.post(() -> callback.onError(
                    "INVALID_CONFIG",
                    "Xray configuration could not be parsed"
            ));
        }
    }

    /**
     * Example: a message of " boom " gives "boom", and a null or blank message gives the class
     * name, such as "IllegalStateException".
     */
    private static String describe(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName()
                : message.trim();
    }

    /**
     * Returns true when a matching service record is foreground or has CONNECTED stored for its
     * pid and start time. It is false with no records, or only a confirmed torn-down record.
     * Otherwise it depends on whether the last known state is disconnected.
     */
    public static boolean isV2rayRunning(Context context) {
        Context runtimeContext = context.getApplicationContext();
        ensureControllerReceiver(runtimeContext);
        List<android.app.ActivityManager.RunningServiceInfo> services;
        try {
            services = findRunningXrayServices(runtimeContext, false);
        } catch (RuntimeException error) {
            // Unknown visibility is not proof that the service is gone.
            Log.w("V2rayController", "Treating unknown Xray service state as running", error);
            return true;
        }
        if (services.isEmpty()) {
            return false;
        }
        if (isOnlyCompletedTeardownRecord(services)) {
            // A lingering record whose teardown was already confirmed counts as stopped.
            return false;
        }
        // One timestamp is used for every record in this pass.
        long observedAt = SystemClock.elapsedRealtime();
        boolean unconfirmed = false;
        for (android.app.ActivityManager.RunningServiceInfo service : services) {
            // Records matching a completed stop are skipped.
            if (RESTART_BARRIER.matches(
                    service.pid,
                    service.activeSince,
                    service.service.getClassName(),
                    observedAt
            )) {
                continue;
            }
            // Foreground status or the stored runtime state for this exact pid and start time
            // counts as confirmation. A record that never reached CONNECTED in the background is
            // only "unconfirmed".
            if (service.foreground || V2rayRuntimeState.read(
                    runtimeContext,
                    service.pid,
                    service.activeSince
            ) == AppConfigs.V2RAY_STATES.V2RAY_CONNECTED) {
                return true;
            }
            unconfirmed = true;
        }
        // An unconfirmed background record counts as running unless the last known state is disconnected.
        return unconfirmed
                && AppConfigs.V2RAY_STATE != AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
    }

    /**
     * Can only switch the recorded mode to VPN_TUN when that service is found; it never switches
     * it back. If inspection fails, the last mode is returned.
     */
    public static AppConfigs.V2RAY_CONNECTION_MODES getConnectionMode() {
        if (applicationContext != null) {
            try {
                Class<?> runningService = findRunningXrayServiceClass(applicationContext, false);
                if (V2rayVPNService.class.equals(runningService)) {
                    AppConfigs.V2RAY_CONNECTION_MODE =
                            AppConfigs.V2RAY_CONNECTION_MODES.VPN_TUN;
                }
            } catch (RuntimeException error) {
                Log.w("V2rayController", "Keeping last Xray mode because service inspection failed", error);
            }
        }
        return AppConfigs.V2RAY_CONNECTION_MODE;
    }

    /**
     * Refreshes and returns the global state from the running service records, the stored runtime
     * state and whether a START is active. Without a context, or when inspection fails, it returns
     * the cached value.
     */
    public static AppConfigs.V2RAY_STATES getConnectionState() {
        Context context = applicationContext;
        if (context == null) {
            return AppConfigs.V2RAY_STATE;
        }
        List<android.app.ActivityManager.RunningServiceInfo> services;
        try {
            services = findRunningXrayServices(context, false);
        } catch (RuntimeException error) {
            Log.w("V2rayController", "Keeping last Xray state because service inspection failed", error);
            return AppConfigs.V2RAY_STATE;
        }
        boolean startOperationActive;
        synchronized (OPERATION_LOCK) {
            startOperationActive = activeOperation != null
                    && activeOperation.command == AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE;
        }
        // With no records, the state drops to DISCONNECTED unless a START is in flight, in which
        // case the cached CONNECTING is kept.
        if (services.isEmpty()) {
            if (!startOperationActive) {
                AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
            }
            return AppConfigs.V2RAY_STATE;
        }

        if (isOnlyCompletedTeardownRecord(services)) {
            // The only record left belongs to a teardown that was already confirmed.
            AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
            return AppConfigs.V2RAY_STATE;
        }

        // Several records may be listed; read the state of the preferred one.
        android.app.ActivityManager.RunningServiceInfo preferred =
                selectPreferredXrayService(services);
        AppConfigs.V2RAY_STATES persisted = V2rayRuntimeState.read(
                context,
                preferred.pid,
                preferred.activeSince
        );
        // A stored CONNECTED wins. Otherwise the state becomes CONNECTING if a START is active or
        // the last state was not CONNECTED; an idle CONNECTED stays CONNECTED.
        if (persisted == AppConfigs.V2RAY_STATES.V2RAY_CONNECTED) {
            AppConfigs.V2RAY_STATE = persisted;
        } else if (startOperationActive
                || AppConfigs.V2RAY_STATE != AppConfigs.V2RAY_STATES.V2RAY_CONNECTED) {
            AppConfigs.V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_CONNECTING;
        }
        return AppConfigs.V2RAY_STATE;
    }

    public static void changeConnectionMode(AppConfigs.V2RAY_CONNECTION_MODES mode) {
        // The mode changes only when the refreshed state is DISCONNECTED. Otherwise the request is
        // dropped without notice.
        if (getConnectionState() == AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED) {
            AppConfigs.V2RAY_CONNECTION_MODE = mode;
        }
    }

    /**
     * True if any matching record exists, unless it is the single torn-down record. Failed
     * inspection also counts as blocking, so a START then polls until its timeout.
     */
    private static boolean hasXrayServiceBlockingStart(Context context) {
        try {
            List<android.app.ActivityManager.RunningServiceInfo> services =
                    findRunningXrayServices(context, false);
            if (services.isEmpty()) {
                return false;
            }
            // A lingering record of a confirmed teardown does not block the restart.
            if (isOnlyCompletedTeardownRecord(services)) {
                Log.i("V2rayController", "Ignoring matching stale Xray ServiceRecord after completed teardown, pid="
                        + services.get(0).pid);
                return false;
            }
            return true;
        } catch (RuntimeException error) {
            Log.w("V2rayController", "Treating unknown Xray service state as blocking START", error);
            return true;
        }
    }

    private static boolean isOnlyCompletedTeardownRecord(
            List<android.app.ActivityManager.RunningServiceInfo> services
    ) {
        // Needs exactly one record. With two records, even if one matches the barrier, the service
        // still counts as present.
        return services.size() == 1
                && services.get(0).service != null
                && RESTART_BARRIER.matches(
                services.get(0).pid,
                services.get(0).activeSince,
                services.get(0).service.getClassName(),
                android.os.SystemClock.elapsedRealtime()
        );
    }

    private static Class<?> findRunningXrayServiceClass(Context context, boolean foregroundOnly) {
        // Returns null when no service is found or the preferred record is not V2rayVPNService.
        return xrayServiceClass(findRunningXrayService(context, foregroundOnly));
    }

    private static android.app.ActivityManager.RunningServiceInfo findRunningXrayService(
            Context context,
            boolean foregroundOnly
    ) {
        return selectPreferredXrayService(
                findRunningXrayServices(context, foregroundOnly)
        );
    }

    private static Class<?> xrayServiceClass(
            android.app.ActivityManager.RunningServiceInfo running
    ) {
        // Only a record for V2rayVPNService maps to a class; null input or any other class gives
        // null.
        return running != null && running.service != null
                && V2rayVPNService.class.getName().equals(running.service.getClassName())
                ? V2rayVPNService.class
                : null;
    }

    // Prefers a foreground record, then the one that started earliest.
    private static android.app.ActivityManager.RunningServiceInfo selectPreferredXrayService(
            List<android.app.ActivityManager.RunningServiceInfo> services
    ) {
        // A start time of 0 or less counts as the latest possible. Example: bg@100, fg@500, fg@300
        // picks fg@500 over the background one, then fg@300 as earlier. On a tie the first record
        // is kept, and an empty list gives null.
        android.app.ActivityManager.RunningServiceInfo preferred = null;
        boolean preferredForeground = false;
        long preferredSince = Long.MAX_VALUE;
        for (android.app.ActivityManager.RunningServiceInfo service : services) {
            long activeSince = service.activeSince;
            if (activeSince <= 0L) {
                activeSince = Long.MAX_VALUE;
            }
            if (preferred != null) {
                boolean foreground = service.foreground;
                if ((!foreground || preferredForeground)
                        && (foreground != preferredForeground || activeSince >= preferredSince)) {
                    continue;
                }
            }
            preferredForeground = service.foreground;
            preferred = service;
            preferredSince = activeSince;
        }
        return preferred;
    }

    private static List<android.app.ActivityManager.RunningServiceInfo>
    findRunningXrayServices(Context context, boolean foregroundOnly) {
        try {
            // Any failure, including a missing manager or list, is rethrown as
            // IllegalStateException, which callers catch as RuntimeException.
            android.app.ActivityManager manager = (android.app.ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("ActivityManager is unavailable");
            }
            List<android.app.ActivityManager.RunningServiceInfo> services =
                    manager.getRunningServices(Integer.MAX_VALUE);
            if (services == null) {
                throw new IllegalStateException("RunningServiceInfo is unavailable");
            }
            String xrayClass = V2rayVPNService.class.getName();
            List<android.app.ActivityManager.RunningServiceInfo> matches = new ArrayList<>();
            for (android.app.ActivityManager.RunningServiceInfo service : services) {
                if (service == null
                        || service.service == null
                        || !xrayClass.equals(service.service.getClassName())) {
                    continue;
                }
                // Every caller here passes false, so background records are included too.
                if (!foregroundOnly || service.foreground) {
                    matches.add(service);
                }
            }
            return matches;
        } catch (Exception error) {
            throw new IllegalStateException("Unable to inspect running Xray services", error);
        }
    }

    /**
     * Posted poll target for dispatchServiceIntent. It does nothing once the operation is no
     * longer active, and turns any error into DISPATCH_FAILED.
     */
    private static void retryDispatchAfterTeardown(long generation) {
        PendingOperation current;
        synchronized (OPERATION_LOCK) {
            current = activeOperation;
            if (current == null || current.generation != generation) {
                return;
            }
        }

        try {
            dispatchServiceIntent(current);
        } catch (Throwable error) {
            Log.e("V2rayController", "Unable to resume dispatch generation=" + generation, error);
            completeOperation(
                    generation,
                    false,
                    "DISPATCH_FAILED",
                    describe(error),
                    null
            );
        }
    }

    /**
     * Reads the stored LAN sharing settings; returns null when sharing is off or
     * the settings cannot be read. Credentials are passed only when required and set.
     */
    private static LanSharingTunnel readLanSharing(Context context) {
        try {
            LanSharingSettings credentials = LanSharingParser.loadLanSharing(
                    new FlutterPrefs(context.getApplicationContext(), 0)
            );
            String username = credentials.password;
            String password = credentials.user;
            if (!credentials.enabled) {
                return null;
            }
            // Credentials are used only when the settings require a password and both stored
            // strings are non-empty. Otherwise both are null and only the port is passed.
            boolean authenticated = credentials.requiresPassword
                    && password.length() > 0 && username.length() > 0;
            return new LanSharingTunnel(
                    authenticated ? password : null,
                    credentials.port,
                    authenticated ? username : null
            );
        } catch (Throwable error) {
            Log.w("V2rayController", "LAN sharing settings unreadable; this connection " +
                    "does not share (" + error.getClass().getSimpleName() + ")");
            return null;
        }
    }
}
