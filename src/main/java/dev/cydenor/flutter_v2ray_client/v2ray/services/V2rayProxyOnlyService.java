/*
 * Runs the native Xray core held by the V2RayService singleton, starting and stopping it on
 * command intents and reporting each outcome through StateBroadcaster, tagged with the caller's
 * operation generation. onCreate claims the foreground and ownership of the core, and
 * onStartCommand then dispatches start, stop and delay-measurement commands. The stop paths record
 * the generation, command and message in fields. onDestroy snapshots and clears those fields,
 * releases the core, and posts a TeardownTask to the main thread to send the final result. The
 * start block, finishStop and onDestroy all lock this instance, so they never interleave.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vpn.platform.V2RayService;

import proxy.ProxyState;

import tasks.ServiceAction;
import tasks.TeardownTask;

import util.AppPackages;

import xray.tun.ServiceCommand;
import xray.tun.StateBroadcaster;
import xray.tun.V2rayConfig;
import xray.tun.V2rayState;
import xray.tun.XrayTunSupport;

public class V2rayProxyOnlyService extends Service implements ProxyState {
  /**
   * Passed as the flags argument to startCore.
   */
  public static final int DEFAULT_FLAGS;

  static {
    DEFAULT_FLAGS = 0;
  }

  /**
   * Receives stop requests made off the main thread and the TeardownTask posted by onDestroy.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Written by stopWithFailure and finishStop only when the operation generation is above 0, then
   * read and reset by onDestroy.
   */
  public long generation;
  public ServiceCommand pendingCommand;
  public boolean acknowledgementDeferred;
  public String pendingMessage;
  /**
   * True only when the foreground was claimed in onCreate and the core accepted this instance; it
   * gates START, STOP and releaseService.
   */
  public boolean ownsCore;
  /**
   * Starts true, is set false just before startCore, and returns to true when the start fails or a
   * stop completes.
   */
  public boolean coreStopped = true;
  public boolean foregroundClaimed;

  @Nullable
  @Override
  public final IBinder onBind(Intent intent) {
    // Binding is refused, so callers reach this service only through start intents.
    return null;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    V2RayService core = V2RayService.instance();
    synchronized (core) {
      foregroundClaimed = V2RayService.prepareForeground(this, null);
    }
    if (!core.isCoreRunning()) {
      XrayTunSupport.writeRuntimeState(this, V2rayState.V2RAY_DISCONNECTED);
    }
    // Short-circuits, so claimForeground is never attempted when the foreground was refused.
    ownsCore = foregroundClaimed && core.claimForeground(this);
    if (!foregroundClaimed) {
      Log.e("V2rayProxyOnlyService", "Unable to claim foreground before native Xray initialization");
    }
    if (ownsCore) XrayTunSupport.defaultVersion = 2;
  }

  @Override
  public final int onStartCommand(@Nullable Intent intent, int flags, int startId) {
    // With no intent there is no config, so this start id stops, and START_NOT_STICKY keeps the
    // system from restarting it.
    if (intent == null) {
      Log.w("V2rayProxyOnlyService", "System restart without a command; no safe config to restore");
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    ServiceCommand command = null;
    // A missing extra or a failed cast leaves command null, which the check below rejects.
    try { command = (ServiceCommand) intent.getSerializableExtra("COMMAND"); }
    catch (Exception ignored) {}
    // A generation of 0 means no caller is waiting: the failure and stop helpers broadcast or
    // record only for values above 0.
    long operationGeneration = intent.getLongExtra("OPERATION_GENERATION", 0L);
    if (command == null) {
      Log.e("V2rayProxyOnlyService", "Missing or invalid command, generation=" + operationGeneration);
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    StateBroadcaster.stampGeneration(intent, operationGeneration);

    switch (command) {
      case START_SERVICE -> {
        V2rayConfig config = (V2rayConfig) intent.getSerializableExtra("V2RAY_CONFIG");
        boolean promotedPrimaryService;
        synchronized (V2RayService.instance()) {
          // Promotes to the foreground again, this time with the real config.
          promotedPrimaryService = V2RayService.prepareForeground(this, config);
        }
        // Once claimed, the flag stays true even if this promotion fails.
        foregroundClaimed = foregroundClaimed || promotedPrimaryService;
        // An owner goes through stopWithFailure, which keeps the service alive if the core is
        // still live; a non-owner only reports and stops.
        if (!promotedPrimaryService) {
          if (ownsCore) {
            stopWithFailure(operationGeneration, "Android refused the Xray foreground notification");
          } else {
            reportFailure(
              operationGeneration,
              ServiceCommand.START_SERVICE,
              "Android refused foreground startup and this service does not own Xray"
            );
          }
          return START_NOT_STICKY;
        }
        // A second instance created while an older one still holds the core failed claimForeground
        // in onCreate, so its start is rejected here.
        if (!ownsCore) {
          reportFailure(
            operationGeneration,
            ServiceCommand.START_SERVICE,
            "Previous Xray service has not completed teardown"
          );
          return START_NOT_STICKY;
        }
        // Locks the same monitor as finishStop and onDestroy, so a stop or teardown cannot run
        // mid-start.
        synchronized (this) {
          if (config == null || config.configJson == null) {
            stopWithFailure(operationGeneration, "V2RAY_CONFIG is missing");
            return START_NOT_STICKY;
          }
          V2RayService core = V2RayService.instance();
          // A core that is running but not marked stopped blocks the restart; the failure is
          // reported with CONNECTED state and the service keeps running.
          if (core.isCoreRunning() && !core.isCoreStopped()) {
            Log.e("V2rayProxyOnlyService",
                "Previous native Xray core did not stop; restart is blocked, generation=" + operationGeneration);
            StateBroadcaster.broadcast(this, operationGeneration, ServiceCommand.START_SERVICE, false,
              V2rayState.V2RAY_CONNECTED, "Previous native Xray core did not stop; restart is blocked");
            sendNorroFenRefresh();
            return START_NOT_STICKY;
          }
          // The start counts as failed if startCore returns false or the core is not running
          // afterwards, and then coreStopped is reset.
          coreStopped = false;
          if (!core.startCore(config, DEFAULT_FLAGS) || !core.isCoreRunning()) {
            coreStopped = true;
            stopWithFailure(operationGeneration, "Xray proxy-only core failed to start");
            return START_NOT_STICKY;
          }
          // The connected state is persisted before the success acknowledgement, which carries a
          // null message.
          XrayTunSupport.writeRuntimeState(this, V2rayState.V2RAY_CONNECTED);
          StateBroadcaster.broadcast(this, operationGeneration, ServiceCommand.START_SERVICE, true,
            V2rayState.V2RAY_CONNECTED, null);
          sendNorroFenRefresh();
          Log.i("V2rayProxyOnlyService", "Proxy-only startup acknowledged, generation=" + operationGeneration);
        }
        return START_NOT_STICKY;
      }

      case STOP_SERVICE -> {
        if (!ownsCore) {
          reportFailure(
            operationGeneration,
            ServiceCommand.STOP_SERVICE,
            "This service does not own the active Xray core"
          );
          return START_NOT_STICKY;
        }
        // Passing true means the success acknowledgement is deferred to teardown rather than sent
        // now.
        finishStop(operationGeneration, true);
        return START_NOT_STICKY;
      }

      case MEASURE_DELAY -> {
        // The measurement runs on a named background thread, and the service keeps running.
        new Thread(new ServiceAction(this, 0), "MeasureConnectedXrayDelay").start();
        return START_NOT_STICKY;
      }

      default -> {
        stopSelf(startId);
        return START_NOT_STICKY;
      }
    }
  }

  @Override
  public final Service asService() {
    return this;
  }

  @Override
  public final void requestStop() {
    // The stop always runs on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      // A generation of 0 with no acknowledgement means finishStop records nothing for onDestroy
      // to report.
      finishStop(0L, false);
      return;
    }
    // Off the main thread, a ServiceAction with code 1 is posted to mainHandler instead.
    mainHandler.post(new ServiceAction(this, 1));
  }

  /**
   * If the core is still live, this only broadcasts the failure and returns without stopping.
   * Otherwise it records a START failure without deferral; e.g. generation 7 with "V2RAY_CONFIG is
   * missing" makes onDestroy post TeardownTask(7, START_SERVICE, ctx, false, true, "V2RAY_CONFIG
   * is missing", 0).
   */
  public final void stopWithFailure(long operationGeneration, @NonNull String message) {
    V2RayService core = V2RayService.instance();
    if (core.isCoreRunning() && !core.isCoreStopped()) {
      String failure = message + "; native Xray core is still running";
      StateBroadcaster.broadcast(this, operationGeneration, ServiceCommand.START_SERVICE, false,
        V2rayState.V2RAY_CONNECTED, failure);
      sendNorroFenRefresh();
      return;
    }
    coreStopped = true;
    if (operationGeneration > 0L) {
      generation = operationGeneration;
      pendingCommand = ServiceCommand.START_SERVICE;
      acknowledgementDeferred = false;
      pendingMessage = message;
    }
    try {
      // Exceptions are swallowed so that stopSelf still runs.
      stopForeground(true);
    } catch (Exception ignored) {}
    stopSelf();
  }

  public final void sendNorroFenRefresh() {
    String packageName = getPackageName();
    Intent refresh = new Intent(AppPackages.concat(packageName, ".action.REFRESH_VPN_SURFACES"));
    // Limiting the intent to this package keeps the broadcast inside the app; a send failure is
    // logged, not thrown.
    refresh.setPackage(packageName);
    try {
      sendBroadcast(refresh);
    } catch (Exception error) {
      Log.w("V2rayProxyOnlyService", "Unable to refresh app VPN surfaces", error);
    }
  }

  /**
   * Always logs and always stops the service, but broadcasts only when the generation is above 0,
   * and it records nothing for onDestroy. The reported state follows whether the core is running.
   */
  public final void reportFailure(long operationGeneration, @NonNull ServiceCommand command, @NonNull String message) {
    Log.e("V2rayProxyOnlyService", message + ", generation=" + operationGeneration + ", command=" + command);
    if (operationGeneration > 0L) {
      StateBroadcaster.broadcast(
        this,
        operationGeneration,
        command,
        false,
        V2RayService.instance().isCoreRunning()
          ? V2rayState.V2RAY_CONNECTED
          : V2rayState.V2RAY_DISCONNECTED,
        message
      );
    }
    try {
      stopForeground(true);
    } catch (Exception ignored) {}
    stopSelf();
  }

  public final synchronized void finishStop(long operationGeneration, boolean acknowledge) {
    // Blocks when the core may be live (this instance has not marked it stopped, or it is running)
    // and the core does not report itself stopped. E.g. coreStopped true with the core not running
    // proceeds, and coreStopped false with isCoreStopped true also proceeds.
    if ((!coreStopped || V2RayService.instance().isCoreRunning())
        && !V2RayService.instance().isCoreStopped()) {
      Log.e("V2rayProxyOnlyService",
          "Native Xray core did not stop; restart is blocked, generation=" + operationGeneration);
      if (acknowledge && operationGeneration > 0L) {
        StateBroadcaster.broadcast(this, operationGeneration, ServiceCommand.STOP_SERVICE, false,
          V2rayState.V2RAY_CONNECTED, "Native Xray core did not stop; restart is blocked");
      }
      sendNorroFenRefresh();
      return;
    }
    coreStopped = true;
    // The success acknowledgement is recorded for teardown instead of being broadcast now.
    if (acknowledge && operationGeneration > 0L) {
      generation = operationGeneration;
      pendingCommand = ServiceCommand.STOP_SERVICE;
      acknowledgementDeferred = true;
      pendingMessage = null;
      Log.i("V2rayProxyOnlyService",
          "Proxy-only stop completed; acknowledgement deferred until teardown, generation=" + operationGeneration);
    }
    try {
      stopForeground(true);
    } catch (Exception ignored) {}
    stopSelf();
  }

  @Override
  public final synchronized void onDestroy() {
    // Takes a snapshot of the pending result before clearing the fields, so the TeardownTask gets
    // the values as they stood.
    long destructionGeneration = generation;
    ServiceCommand destructionCommand = pendingCommand;
    boolean finalizeStop = acknowledgementDeferred;
    String fallbackMessage = pendingMessage;
    generation = 0L;
    pendingCommand = null;
    pendingMessage = null;
    // The core counts as stopped when this instance never owned it, when it was marked stopped and
    // is not running, or when it reports itself stopped.
    coreStopped = !ownsCore || (coreStopped && !V2RayService.instance().isCoreRunning())
        || V2RayService.instance().isCoreStopped();
    if (ownsCore) V2RayService.instance().releaseService(this);
    XrayTunSupport.writeRuntimeState(this, V2RayService.instance().isCoreRunning()
        ? V2rayState.V2RAY_CONNECTED : V2rayState.V2RAY_DISCONNECTED);
    foregroundClaimed = false;
    super.onDestroy();

    // The pending acknowledgement is sent from the main thread after teardown.
    Context appContext = getApplicationContext();
    // Final success handling happens only for a deferred STOP with the core stopped. E.g. STOP at
    // generation 5 yields TeardownTask(5, STOP_SERVICE, ctx, true, true, null, 0).
    boolean finalizeOnMainThread = finalizeStop && coreStopped;
    String finalFailure = coreStopped ? fallbackMessage
        : "Native Xray core was still running during service teardown";
    mainHandler.post(new TeardownTask(
      this,
      destructionGeneration,
      destructionCommand,
      appContext,
      finalizeOnMainThread,
      coreStopped,
      finalFailure,
      0
    ));
  }
}
