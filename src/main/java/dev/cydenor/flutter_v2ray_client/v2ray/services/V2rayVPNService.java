/*
 * Runs the VPN service that owns the native Xray core and reports each start or stop result under
 * the caller's operation generation. A start command claims foreground state, adds a TUN inbound
 * to the JSON config if it has none, establishes the Android interface and passes a duplicated
 * descriptor to the core. Stop, revoke, failed starts and teardown all go through stopNativeCore
 * while holding the shared lock. Failed starts and completed stops store a pending generation,
 * command and message. onDestroy reads and clears these, then posts a TeardownTask on the main
 * looper, so the result is delivered after the service has been torn down.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.InetAddresses;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import vpn.platform.V2RayService;

import service.ProxyState;

import tasks.ServiceTask;
import tasks.TeardownTask;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;

import xray.tun.V2rayState;
import xray.tun.XrayTunSupport;
import xray.tun.V2rayConfig;
import xray.tun.StateBroadcaster;
import xray.tun.ServiceCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.VpnBuilderCompat;

import routing.SubnetRouteHelper;

import util.AppPackages;

/**
 * Implements ProxyState so that the shared V2RayService can reach the running Service through
 * getService(), as the start path does when it casts serviceListener.
 */
public class V2rayVPNService extends VpnService implements ProxyState {

    private static final String TAG = "V2rayVPNService";
    public static final int NONE;

    static {
        NONE = 0;
    }

    /**
     * Monitor held around start, stop and destroy work on the core and descriptors; every call to
     * stopNativeCore in this class is made while holding it.
     */
    public final Object lock = new Object();
    /**
     * Main-looper handler that runs teardown work and stops requested from other threads.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True once enterForeground has succeeded, either in onCreate or in a start command; onDestroy
     * resets it.
     */
    public boolean foregroundClaimed;
    /**
     * Set only when the foreground claim succeeded and attachService accepted this instance. Start
     * and stop commands are refused without it, and onDestroy detaches only when it is set.
     */
    public boolean ownsXrayCore;
    /**
     * Android-side interface returned by establish(); stopNativeCore closes it and sets the field
     * to null.
     */
    public ParcelFileDescriptor tunDescriptor;
    public V2rayConfig activeConfig;
    /**
     * Raw descriptor number owned by the core, or -1 when there is none; stopNativeCore adopts it
     * back into a ParcelFileDescriptor so that it can be closed.
     */
    public int detachedTunFd = -1;
    /**
     * Set by onDestroy so that teardown stops the core only once; each start command clears it
     * again.
     */
    public boolean stopRequested;
    /**
     * Re-entrancy guard: while a stop is running, a nested stopNativeCore call returns false at
     * once.
     */
    public boolean stopInProgress;
    /**
     * The pending generation, command and message fields describe the result that onDestroy hands
     * to TeardownTask. stopVpnService and stopWithMessage write them, and onDestroy clears
     * generation, command and message after reading them.
     */
    public long pendingGeneration;
    public ServiceCommand pendingCommand;
    public boolean stopAcknowledgeDeferred;
    public String pendingMessage;

    @Override
    public final void onCreate() {
        super.onCreate();
        V2RayService v2RayService = V2RayService.getInstance();
        boolean claimed;
        // Claims foreground under the singleton's monitor, the same monitor the start path holds
        // while it updates the core state.
        synchronized (v2RayService) {
            claimed = V2RayService.enterForeground(this, null);
        }
        foregroundClaimed = claimed;
        // With no core running, the stored state is set to disconnected so that it matches the
        // real state.
        if (!v2RayService.isRunning()) {
            XrayTunSupport.writeRuntimeState(this, V2rayState.V2RAY_DISCONNECTED);
        }
        // Short-circuits: attachService is tried only after a successful foreground claim. If it
        // returns false, start commands later fail with the teardown-not-completed error.
        ownsXrayCore = foregroundClaimed && v2RayService.attachService(this);
        if (!foregroundClaimed) {
            Log.e(TAG, "Unable to claim foreground before native Xray initialization");
        }
        if (ownsXrayCore) XrayTunSupport.defaultVersion = 1;
        Log.i(TAG, "Service created in process " + android.os.Process.myPid());
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart. No config is available, so this start id is
        // stopped and the service asks not to be restarted.
        if (intent == null) {
            Log.w(TAG, "System restart without a command; no safe config to restore");
            this.stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        if (!intent.hasExtra("COMMAND") && "android.net.VpnService".equals(intent.getAction())) {
            // Started by Android (always-on VPN): the stored server is connected through the
            // toggle, which starts this service again with its command
            Log.i(TAG, "Started by Android (always-on VPN); the app connects the selected server");
            final android.content.Context appContext = getApplicationContext();
            // The starter runs on the shared executor; its callback ignores the connected flag and
            // returns Unit.
            app.vpn.AlwaysOnSupport.INSTANCE.getEXECUTOR().execute(new app.vpn.AlwaysOnStarter(connected -> kotlin.Unit.INSTANCE, appContext));
            return Service.START_NOT_STICKY;
        }

        ServiceCommand command = null;
        // A command that fails to deserialize is logged and left null, so it is rejected below
        // together with a missing command.
        try {
            command = (ServiceCommand) intent.getSerializableExtra("COMMAND");
        } catch (Exception e) {
            Log.e(TAG, "Unable to decode service command", e);
        }
        // Defaults to 0. finishWithError and stopVpnService broadcast only for positive
        // generations, so a zero generation gets no result from those paths.
        final long generation = intent.getLongExtra("OPERATION_GENERATION", 0L);
        if (command == null) {
            Log.e(TAG, "Missing or invalid service command, generation=" + generation);
            this.stopSelf(startId);
            return Service.START_NOT_STICKY;
        }

        // The generation is accepted before dispatching, so that later broadcasts for it are tied
        // to this intent.
        StateBroadcaster.acceptGeneration(intent, generation);

        // Dispatches on the ordinal: 0 starts, 1 stops, 2 measures delay, and any other value
        // stops this start id.
        switch (command.ordinal()) {
            // Start the VPN
            case 0 -> {
                final V2rayConfig config =
                        (V2rayConfig) intent.getSerializableExtra("V2RAY_CONFIG");
                final boolean foreground;
                synchronized (V2RayService.getInstance()) {
                    // The config is passed so that the foreground claim for this start can use it.
                    foreground = V2RayService.enterForeground(this, config);
                }
                // The OR keeps an earlier successful claim from onCreate when this one fails.
                foregroundClaimed = foregroundClaimed || foreground;
                // Owning the core means a stop is needed, and its result is deferred until
                // teardown. Otherwise the error is broadcast at once, because there is nothing
                // native to release.
                if (!foreground) {
                    if (ownsXrayCore) {
                        stopWithMessage(generation, "Android refused the Xray foreground notification");
                    } else {
                        finishWithError(
                                generation,
                                ServiceCommand.START_SERVICE,
                                "Android refused foreground startup and this service does not own Xray");
                    }
                    break;
                }
                if (!ownsXrayCore) {
                    finishWithError(
                            generation,
                            ServiceCommand.START_SERVICE,
                            "Previous Xray service has not completed teardown");
                    break;
                }
                if (config == null || config.configJson == null) {
                    stopWithMessage(generation, "V2RAY_CONFIG is missing");
                    break;
                }

                String startError = null;
                V2RayService v2RayService = V2RayService.getInstance();
                // The whole startup holds the lock, so stop and destroy cannot close descriptors
                // halfway through it.
                synchronized (lock) {
                    try {
                        // Cleared so that a later onDestroy will stop the newly started core.
                        stopRequested = false;
                        // A same-process START is valid only if the core has stopped cleanly. Any
                        // already-owned Android interface must be closed before establishing a new one.
                        if (!stopNativeCore()) {
                            throw new IllegalStateException("Previous Xray core did not stop cleanly");
                        }
                        // activeConfig refers to the same config object, whose configJson is
                        // rewritten twice below.
                        activeConfig = config;

                        boolean startupForeground = false;
                        synchronized (v2RayService) {
                            // The runtime state and the service state are both set to connecting
                            // under the singleton's monitor.
                            XrayTunSupport.runtimeState = v2RayService.state = V2rayState.V2RAY_CONNECTING;
                            if (v2RayService.serviceListener == null) {
                                Log.e("V2rayCoreManager", "Cannot enter foreground without a service listener");
                            } else {
                                // Foreground is claimed through the listener's service, which can
                                // be a different instance from this one.
                                startupForeground = V2RayService.enterForeground(
                                        ((ProxyState) v2RayService.serviceListener).getService(), config);
                            }
                        }
                        if (!startupForeground) {
                            throw new IllegalStateException("Unable to keep the Xray VPN service in foreground");
                        }

                        // prepare returns a consent Intent when the user has not yet approved this
                        // VPN, so a non-null value means permission is missing.
                        if (VpnService.prepare(this) != null) {
                            throw new IllegalStateException("VPN permission is not granted");
                        }
                        // Injection happens before buildTunConfig, and buildVpnBuilder reads the
                        // MTU from the rewritten JSON; an injected inbound therefore yields an MTU
                        // of 1500.
                        boolean tunInboundInjected = injectNativeTunInbound(activeConfig);
                        activeConfig.configJson = XrayTunSupport.buildTunConfig(activeConfig.configJson);
                        tunDescriptor = buildVpnBuilder(activeConfig).establish();
                        if (tunDescriptor == null
                                || !tunDescriptor.getFileDescriptor().valid()) {
                            throw new IllegalStateException("VpnService.Builder.establish() returned no valid interface");
                        }
                        // Give Xray an independent descriptor.
                        try (ParcelFileDescriptor nativeDescriptor =
                                     ParcelFileDescriptor.dup(tunDescriptor.getFileDescriptor())) {
                            // detachFd takes the duplicate out of the wrapper's ownership, so
                            // closing the try-with-resources does not close the number given to
                            // Xray. The original tunDescriptor stays open under this service.
                            detachedTunFd = nativeDescriptor.detachFd();
                        }
                        // Numbers 0 to 2 are the standard streams, so a valid duplicate must be
                        // above them.
                        if (detachedTunFd <= 2) {
                            throw new IllegalStateException("Invalid detached TUN fd=" + detachedTunFd);
                        }
                        Log.i(
                                TAG,
                                "TUN ready: generation=" + generation
                                        + ", fd=" + detachedTunFd
                                        + ", nativeInboundInjected=" + tunInboundInjected);

                        if (!v2RayService.startCore(activeConfig, detachedTunFd)) {
                            throw new IllegalStateException("Xray core rejected the native TUN configuration");
                        }
                        // After a successful startCore, the core must report running and the
                        // Android interface must still be valid; otherwise startup counts as
                        // failed.
                        if (!v2RayService.isRunning()
                                || tunDescriptor == null
                                || !tunDescriptor.getFileDescriptor().valid()) {
                            throw new IllegalStateException("Xray reported start without a ready TUN interface");
                        }
                    } catch (Throwable e) {
                        // Normalises the error text: a blank message is replaced by the simple
                        // class name, so a NullPointerException with no message is reported as
                        // "NullPointerException".
                        startError = e.getMessage();
                        if (startError == null || startError.trim().isEmpty()) {
                            startError = e.getClass().getSimpleName();
                        } else {
                            startError = startError.trim();
                        }
                        Log.e(TAG, "VPN startup failed, generation=" + generation, e);
                        // Releases partial state while still holding the lock; the result is
                        // ignored because stopWithMessage below stops again and reports any
                        // failure.
                        stopNativeCore();
                    }
                }
                if (startError != null) {
                    // Called outside the lock, so stopWithMessage takes the lock itself.
                    stopWithMessage(generation, startError);
                    break;
                }
                V2rayState connectedState = V2rayState.V2RAY_CONNECTED;
                // Success is stored before it is broadcast, so a receiver that reads the stored
                // state sees it as connected.
                XrayTunSupport.writeRuntimeState(this, connectedState);
                StateBroadcaster.broadcastResult(
                        this,
                        generation,
                        ServiceCommand.START_SERVICE,
                        true,
                        connectedState,
                        null);
                refreshVpnSurfaces();
                Log.i(TAG, "VPN startup acknowledged, generation=" + generation);
            }
            // Stop the VPN
            case 1 -> {
                if (!ownsXrayCore) {
                    finishWithError(
                            generation,
                            ServiceCommand.STOP_SERVICE,
                            "This service does not own the active Xray core");
                    break;
                }
                // Passing true defers the stop acknowledgement until onDestroy.
                this.stopVpnService(generation, true);
            }
            // Measure the delay of the connected core
            case 2 -> {
                // Delay measurement runs on its own thread and does not stop the service.
                new Thread(
                        new ServiceTask(this, 0),
                        "MeasureConnectedXrayDelay").start();
            }
            default -> {
                Log.e(TAG, "Unsupported command=" + command + ", generation=" + generation);
                this.stopSelf(startId);
                return Service.START_NOT_STICKY;
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        final boolean hasNoNativeResources;
        final long generation;
        final ServiceCommand command;
        final boolean acknowledgeCompletedStop;
        final String message;
        synchronized (lock) {
            // Stops the core only if no stop was requested before and this instance owns it;
            // otherwise there are treated as being no native resources.
            if (!stopRequested && ownsXrayCore) {
                stopRequested = true;
                hasNoNativeResources = stopNativeCore();
            } else {
                hasNoNativeResources = true;
            }
            generation = pendingGeneration;
            command = pendingCommand;
            // For STOP, the acknowledgement depends on whether native resources are gone. For
            // other commands, it uses the deferred flag, which stopWithMessage sets to false.
            // Example: stopVpnService(5, true) followed by a clean stop here gives generation 5,
            // STOP and acknowledge true.
            acknowledgeCompletedStop = command == ServiceCommand.STOP_SERVICE
                    ? hasNoNativeResources
                    : stopAcknowledgeDeferred;
            message = command == ServiceCommand.STOP_SERVICE && !hasNoNativeResources
                    ? "Native Xray core was still running during service teardown"
                    : pendingMessage;
            // Cleared so that a later teardown cannot deliver this result twice.
            pendingGeneration = 0L;
            pendingCommand = null;
            pendingMessage = null;
        }
        if (ownsXrayCore) V2RayService.getInstance().detachService(this);
        // Written after detaching, so the stored state reflects whether any core is still running.
        XrayTunSupport.writeRuntimeState(
                this,
                V2RayService.getInstance().isRunning()
                        ? V2rayState.V2RAY_CONNECTED
                        : V2rayState.V2RAY_DISCONNECTED);
        foregroundClaimed = false;
        Log.i(
                TAG,
                hasNoNativeResources
                        ? "Service destroyed; all native TUN resources are closed"
                        : "Service destroyed while the native Xray core still reported running");
        super.onDestroy();
        final Context applicationContext = this.getApplicationContext();
        // The values are captured before posting, so TeardownTask runs on the main looper after
        // super.onDestroy with the acknowledgement only when resources are closed.
        mainHandler.post(
                new TeardownTask(
                        this,
                        generation,
                        command,
                        applicationContext,
                        acknowledgeCompletedStop && hasNoNativeResources,
                        hasNoNativeResources,
                        message,
                        1));
    }

    @Override
    public final void onRevoke() {
        Log.w(TAG, "VPN permission revoked by Android");
        // A generation of 0 means no result broadcast follows a revocation.
        stopVpnService(0L, false);
        super.onRevoke();
    }

    @Override
    public final Service getService() {
        return this;
    }

    @Override
    public final void stopFromAnyThread() {
        // On the main thread the stop runs at once; from any other thread a ServiceTask is posted
        // to the main looper instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopVpnService(0L, false);
            return;
        }
        mainHandler.post(new ServiceTask(this, 1));
    }

    public final Builder buildVpnBuilder(V2rayConfig config) throws JSONException {
        // The session name falls back to "Xray". The MTU comes from the config's TUN inbound, and
        // the interface gets fixed IPv4 /30 and IPv6 /126 addresses.
        Builder builder = new Builder()
                .setSession(config.sessionName != null ? config.sessionName : "Xray")
                .setMtu(resolveNativeTunMtu(new JSONObject(config.configJson)))
                .addAddress("26.26.26.1", 30)
                .addAddress("fdfe:dcba:9876::1", 126);

        // Full-tunnel routes for IPv4 and IPv6.
        builder.addRoute("0.0.0.0", 0);
        // Both default routes send all traffic into the tunnel unless a route is excluded below.
        builder.addRoute("::", 0);

        if (config.bypassSubnets != null && !config.bypassSubnets.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int routeCount = 0;
                for (String cidr : config.bypassSubnets) {
                    if (cidr == null) continue;
                    String[] cidrParts = cidr.trim().split("/", 2);
                    if (cidrParts.length != 2) {
                        Log.w(TAG, "Ignoring malformed bypass subnet: " + cidr);
                        continue;
                    }
                    try {
                        // parseNumericAddress accepts only literal IPv4 or IPv6 addresses, so host
                        // names end up in the catch.
                        InetAddress address = InetAddresses.parseNumericAddress(cidrParts[0].trim());
                        int prefixLength = Integer.parseInt(cidrParts[1].trim());
                        int maxPrefix = address.getAddress().length * 8;
                        if (prefixLength < 0 || prefixLength > maxPrefix) {
                            throw new IllegalArgumentException("prefix length " + prefixLength);
                        }
                        SubnetRouteHelper.excludeRoute(
                                builder,
                                SubnetRouteHelper.toIpPrefix(address, prefixLength));
                        routeCount++;
                    } catch (Exception e) {
                        Log.w(TAG, "Ignoring invalid bypass subnet: " + cidr, e);
                    }
                }
                // When every entry is invalid, the full-tunnel routes stay as they are.
                if (routeCount == 0) {
                    Log.w(TAG, "No valid bypass subnets; retaining full-tunnel routes");
                }
            } else {
                Log.w(TAG, "Subnet bypass requires Android 13; retaining full-tunnel routes");
            }
        }

        HashSet<String> excludedApplications = new HashSet<>();
        // The app's own package is excluded first; the shared set then drops duplicates and blanks
        // from the configured list.
        excludeApplication(builder, getPackageName(), excludedApplications);
        if (config.excludedPackages != null) {
            for (String packageName : config.excludedPackages) {
                excludeApplication(builder, packageName, excludedApplications);
            }
        }

        builder.addDnsServer("26.26.26.2");
        // The metered flag is set only on Android 10 and later, through the compat helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnBuilderCompat.setMetered(builder);
        }
        return builder;
    }

    /**
     * Returns 1500 when there is no inbounds array, no TUN inbound or no mtu setting. A TUN
     * inbound is matched by protocol, ignoring case. A second TUN inbound throws even if the first
     * one had no MTU.
     */
    private static int resolveNativeTunMtu(JSONObject root) throws JSONException {
        int mtu = 1500;
        JSONArray inbounds = root.optJSONArray("inbounds");
        if (inbounds == null) return mtu;

        int tunInbounds = 0;
        for (int index = 0; index < inbounds.length(); index++) {
            JSONObject inbound = inbounds.optJSONObject(index);
            if (inbound == null || !"tun".equalsIgnoreCase(inbound.optString("protocol", ""))) {
                continue;
            }
            tunInbounds++;
            if (tunInbounds > 1) {
                throw new IllegalArgumentException("Multiple native TUN inbounds");
            }
            JSONObject settings = inbound.optJSONObject("settings");
            if (settings == null || !settings.has("mtu")) continue;

            Object rawMtu = settings.get("mtu");
            // Only integer JSON numbers are accepted: 1400 gives 1400, a fractional 1400.5 is
            // rejected, and 9000 fails the 1280 to 1500 range check.
            if (!(rawMtu instanceof Number) || rawMtu instanceof Double || rawMtu instanceof Float) {
                throw new IllegalArgumentException("Invalid native TUN MTU");
            }
            long value = ((Number) rawMtu).longValue();
            if (value < 1280L || value > 1500L) {
                throw new IllegalArgumentException("Invalid native TUN MTU");
            }
            mtu = (int) value;
        }
        return mtu;
    }

    public static void excludeApplication(
            Builder builder,
            String packageName,
            HashSet<String> excluded) {
        // Null, blank and already-added names are skipped; add returning false marks a duplicate.
        if (packageName == null) return;
        String normalized = packageName.trim();
        if (normalized.isEmpty() || !excluded.add(normalized)) return;
        try {
            // A package that is not installed makes addDisallowedApplication throw; the exception
            // is logged so the rest of the builder still completes.
            builder.addDisallowedApplication(normalized);
        } catch (Exception e) {
            Log.w(TAG, "Unable to exclude package from VPN: " + packageName, e);
        }
    }

    public final boolean stopNativeCore() {
        // Returns false without action while a stop is already running.
        if (stopInProgress) return false;
        stopInProgress = true;
        try {
            V2RayService v2RayService = V2RayService.getInstance();
            // The core is stopped if it is running or its state is anything other than
            // disconnected.
            if (v2RayService.isRunning()
                    || v2RayService.state != V2rayState.V2RAY_DISCONNECTED) {
                // If stopCore fails, the method returns false and leaves both descriptors open
                // alongside the still-running core.
                if (!v2RayService.stopCore()) return false;
            }

            int detachedFd = detachedTunFd;
            // The field is cleared before closing, so a failed close does not leave a stale number
            // behind.
            detachedTunFd = -1;
            if (detachedFd >= 0) {
                try {
                    // adoptFd gives ownership back to a ParcelFileDescriptor, and closing that
                    // releases the core's duplicate.
                    ParcelFileDescriptor.adoptFd(detachedFd).close();
                    Log.i(TAG, "Closed detached Xray TUN fd=" + detachedFd);
                } catch (Exception e) {
                    Log.w(TAG, "Unable to close detached Xray TUN fd=" + detachedFd, e);
                }
            }
            ParcelFileDescriptor descriptor = tunDescriptor;
            tunDescriptor = null;
            if (descriptor != null) {
                try {
                    descriptor.close();
                    Log.i(TAG, "Closed Android VPN interface");
                } catch (Exception e) {
                    Log.w(TAG, "Unable to close Android VPN interface", e);
                }
            }
            return true;
        } finally {
            // The guard is reset on every exit path, including early returns.
            stopInProgress = false;
        }
    }

    public final void stopVpnService(long generation, boolean acknowledgeAfterTeardown) {
        boolean nativeCoreExited;
        synchronized (lock) {
            // activeConfig is dropped even if the core refuses to stop.
            nativeCoreExited = stopNativeCore();
            activeConfig = null;
        }
        // If the core is still running, the service stays alive and reports a stop failure with
        // the connected state, but only for a positive generation with acknowledgement requested.
        if (!nativeCoreExited) {
            Log.e(TAG, "Native Xray core did not stop; restart is blocked, generation=" + generation);
            if (acknowledgeAfterTeardown && generation > 0) {
                StateBroadcaster.broadcastResult(
                        this,
                        generation,
                        ServiceCommand.STOP_SERVICE,
                        false,
                        V2rayState.V2RAY_CONNECTED,
                        "Native Xray core did not stop; restart is blocked");
            }
            refreshVpnSurfaces();
            return;
        }
        if (acknowledgeAfterTeardown && generation > 0) {
            // The acknowledgement is stored for onDestroy instead of being broadcast now, so the
            // caller hears about it only after teardown.
            pendingGeneration = generation;
            pendingCommand = ServiceCommand.STOP_SERVICE;
            stopAcknowledgeDeferred = true;
            pendingMessage = null;
            Log.i(
                    TAG,
                    "VPN stop completed; acknowledgement deferred until teardown, generation="
                            + generation);
        }
        try {
            stopForeground(true);
        } catch (Exception e) {
            Log.w(TAG, "Unable to stop foreground state", e);
        }
        this.stopSelf();
    }

    /**
     * Reports an error at once and does not touch the core; the state sent is the singleton's
     * current running state.
     */
    public final void finishWithError(
            long generation,
            ServiceCommand errorCommand,
            String message) {
        Log.e(TAG, message + ", generation=" + generation + ", command=" + errorCommand);
        // A zero or negative generation skips the broadcast but still stops the service.
        if (generation > 0) {
            StateBroadcaster.broadcastResult(
                    this,
                    generation,
                    errorCommand,
                    false,
                    V2RayService.getInstance().isRunning()
                            ? V2rayState.V2RAY_CONNECTED
                            : V2rayState.V2RAY_DISCONNECTED,
                    message);
        }
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
        this.stopSelf();
    }

    /**
     * Stops the core after a failed start. If the core keeps running, the failure is broadcast
     * whatever the generation, and the service stays alive.
     */
    public final void stopWithMessage(long generation, String message) {
        boolean nativeCoreExited;
        synchronized (lock) {
            nativeCoreExited = stopNativeCore();
        }
        if (!nativeCoreExited) {
            StateBroadcaster.broadcastResult(
                    this,
                    generation,
                    ServiceCommand.START_SERVICE,
                    false,
                    V2rayState.V2RAY_CONNECTED,
                    message + "; previous native core is still running");
            refreshVpnSurfaces();
            return;
        }

        // The START failure and its message are stored for onDestroy; with the deferred flag
        // false, the teardown acknowledgement flag is false.
        if (generation > 0) {
            pendingGeneration = generation;
            pendingCommand = ServiceCommand.START_SERVICE;
            stopAcknowledgeDeferred = false;
            pendingMessage = message;
        }
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
        this.stopSelf();
    }

    public final void refreshVpnSurfaces() {
        String packageName = getPackageName();
        // The action name is built from the package name, and setPackage keeps the broadcast
        // inside this app.
        Intent refreshIntent = new Intent(
                AppPackages.concat(packageName, ".action.REFRESH_VPN_SURFACES"));
        refreshIntent.setPackage(packageName);
        try {
            sendBroadcast(refreshIntent);
        } catch (Exception e) {
            Log.w(TAG, "Unable to refresh app VPN surfaces", e);
        }
    }

    /**
     * Returns false and leaves configJson unchanged if any inbound already uses the tun protocol,
     * matched ignoring case. Otherwise it appends a TUN inbound and writes the rewritten JSON
     * back.
     */
    public static boolean injectNativeTunInbound(V2rayConfig config) throws JSONException {
        JSONObject root = new JSONObject(config.configJson);
        JSONArray inbounds = root.optJSONArray("inbounds");
        if (inbounds == null) {
            inbounds = new JSONArray();
            root.put("inbounds", inbounds);
        }

        HashSet<String> tags = new HashSet<>();
        for (int index = 0; index < inbounds.length(); index++) {
            JSONObject inbound = inbounds.optJSONObject(index);
            if (inbound == null) continue;
            // Tags are collected only up to the first TUN inbound, because the scan stops there.
            String tag = inbound.optString("tag", "").trim();
            if (!tag.isEmpty()) tags.add(tag);
            if ("tun".equalsIgnoreCase(inbound.optString("protocol", ""))) {
                Log.i(TAG, "Using existing Xray TUN inbound at index=" + index + ", tag=" + tag);
                return false;
            }
        }

        // Avoid clashing with an existing inbound already tagged "tun".
        String tunTag = tags.contains("tun") ? "dodo-native-tun" : "tun";
        // Example: an existing socks inbound tagged "tun" makes the new inbound use
        // "dodo-native-tun", so the two tags stay different.
        JSONObject settings = new JSONObject()
                .put("name", "xray0")
                .put("mtu", 1500)
                .put("userLevel", 8);
        JSONArray sniffingDestinations = new JSONArray()
                .put("http")
                .put("tls")
                .put("quic");
        JSONObject sniffing = new JSONObject()
                .put("enabled", true)
                .put("destOverride", sniffingDestinations);
        JSONObject nativeTun = new JSONObject()
                .put("tag", tunTag)
                .put("protocol", "tun")
                .put("settings", settings)
                .put("sniffing", sniffing);
        // The new inbound is appended last, after all existing inbounds.
        inbounds.put(nativeTun);
        config.configJson = root.toString();
        return true;
    }
}
