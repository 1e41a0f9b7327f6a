/*
 * Serializes Xray start and stop requests for the VPN and proxy-only services through one active
 * operation plus a FIFO queue, both guarded by `lock`. `start` parses and augments the JSON
 * config, then `enqueue` merges duplicates, drops superseded STARTs and inserts a STOP barrier
 * before a new START when needed. `dispatchNext` promotes the queue head, arms a timeout on the
 * main handler and sends an Intent to the service. The service's result broadcast reaches
 * `onOperationAck`, which checks it and calls `finishOperation` to clear the slot, update
 * `XrayTunSupport.runtimeState` and notify listeners. State queries read `ActivityManager` service
 * records and use `teardownTracker` to discount records already torn down.
 */
package app.v2ray.control;


import delay.DelayReceiver;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import work.TeardownTracker;

import callbacks.CallbackNotifier;

import cleanup.PostCleanup;

import core.CoreManager;

import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService;
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService;

import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import libv2ray.Libv2ray;

public abstract class V2rayController {
	/**
	 * Guards activeOperation, pendingOperations, appContext and connectionReceiver. Listener
	 * callbacks are collected under it and invoked only after it is released.
	 */
	public static final Object lock = new Object();
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starting value is the boot-relative nanosecond clock, clamped to at least 1, so it can never
	 * equal the -1 default that onOperationAck uses when an ACK has no generation extra.
	 */
	public static final AtomicLong generationCounter = new AtomicLong(Math.max(1L, SystemClock.elapsedRealtimeNanos()));
	/**
	 * Holds operations waiting behind activeOperation in arrival order, including STOP barriers
	 * inserted by enqueue. It is only read or changed while holding lock.
	 */
	public static final ArrayDeque<ControllerOperation> pendingOperations = new ArrayDeque<>();
	/**
	 * Also used as its own monitor when pendingProof is cleared, separately from lock.
	 */
	public static final TeardownTracker teardownTracker = new TeardownTracker(4, V2rayVPNService.class.getName(), V2rayProxyOnlyService.class.getName());
	/**
	 * At most one operation is in flight. dispatchNext sets it, and finishOperation clears it once
	 * for the matching generation.
	 */
	public static ControllerOperation activeOperation;
	public static android.content.Context appContext;
	public static ConnectionReceiver connectionReceiver;
	static {

        // A load failure is swallowed so that class initialization still succeeds.
        try {
            System.loadLibrary("gojni");
        } catch (Throwable ignored) {
        }
    }

	/**
	 * Starts an Xray proxy or VPN service with the provided configuration and service mode.
	 *
	 * @param context android context.
	 * @param remark server remark name.
	 * @param JsonConfig xray json structure.
	 * @param blockedApplications The list of blocked applications to bypass.
	 * @param bypassSubnets The list of subnets to bypass.
	 * @param serviceMode The service mode to use (VPN TUN or proxy mode).
	 * @param listener The operation callback.
	 */
	public static void start(final android.content.Context context, final java.lang.String remark, final java.lang.String JsonConfig, final java.util.ArrayList blockedApplications, final java.util.ArrayList bypassSubnets, final int serviceMode, final ServiceListener listener) {
		// Registers the result receiver before any service is started, so the ACK for this
		// operation has somewhere to land. It also refreshes appContext.
		ensureReceiver(context);

		// The config starts out invalid with no JSON. It only becomes valid after the whole parse
		// below succeeds.
		xray.tun.V2rayConfig v2rayConfig = new xray.tun.V2rayConfig();
		v2rayConfig.configJson = null;
		v2rayConfig.valid = false;
		v2rayConfig.sessionName = remark;
		v2rayConfig.excludedPackages = blockedApplications;
		v2rayConfig.bypassSubnets = bypassSubnets;
		// initialize stores the SDK version in cachedCount and the notification channel id in
		// cachedTag, so start depends on initialize having run for these to be set.
		v2rayConfig.count = xray.tun.XrayTunSupport.cachedCount;
		v2rayConfig.tag = xray.tun.XrayTunSupport.cachedTag;
		v2rayConfig.path = xray.tun.XrayTunSupport.cachedPath;

		try {
			// Malformed JSON jumps to the catch, which nulls the config so no operation is queued.
			org.json.JSONObject root = new org.json.JSONObject(JsonConfig);
			org.json.JSONArray inbounds = root.optJSONArray("inbounds");

			if (inbounds != null) {
				for (int i = 0; i < inbounds.length(); i++) {
					try {
						if (inbounds.getJSONObject(i).getString("protocol").equals("socks"))
							inbounds.getJSONObject(i).getInt("port");
					} catch (Exception ignored) {}
					try {
						if (inbounds.getJSONObject(i).getString("protocol").equals("http"))
							inbounds.getJSONObject(i).getInt("port");
					} catch (Exception ignored) {}
				}
			}

			org.json.JSONArray outbounds = root.optJSONArray("outbounds");

			// The labeled block ends the whole scan at the first outbound that yields a server
			// address. Each outbound is tried via settings.vnext[0], then settings.servers[0],
			// then the settings object itself.
			loop_outbounds : {
				if (outbounds != null) {
					for (int i = 0; i < outbounds.length(); i++) {
						org.json.JSONObject outbound = outbounds.optJSONObject(i);
						// Entries that are not objects, or that lack a settings object, are
						// skipped rather than failing the parse.
						if (outbound == null) continue;
						org.json.JSONObject streamObj = outbound.optJSONObject("settings");
						if (streamObj == null) continue;
						org.json.JSONArray vnext = streamObj.optJSONArray("vnext");

						org.json.JSONObject server = (vnext == null || vnext.length() == 0)
								? null
								: vnext.optJSONObject(0);
						if (server == null) {
							org.json.JSONArray servers = streamObj.optJSONArray("servers");
							server = (servers == null || servers.length() == 0)
									? null
									: servers.optJSONObject(0);
						}
						if (server != null && xray.tun.XrayTunSupport.hasServerAddress(server, v2rayConfig)) {
							break loop_outbounds;
						}
						if (xray.tun.XrayTunSupport.hasServerAddress(streamObj, v2rayConfig)) {
							break loop_outbounds;
						}
					}
				}
			}

			// enableStats edits root before it is serialized, so its changes end up in configJson.
			xray.tun.XrayTunSupport.enableStats(root);
			v2rayConfig.configJson = root.toString();
			v2rayConfig.valid = true;
		}catch (Exception e) {
			android.util.Log.e(xray.tun.XrayTunSupport.class.getName(),"parseV2rayJsonFile failed => ", e);
			v2rayConfig = null;
		}
		// A parse failure is reported on the main thread through a CallbackNotifier that carries
		// the listener, and nothing is enqueued.
		if (v2rayConfig == null) {
			mainHandler.post(new CallbackNotifier(20, listener));
			return;
		}
		// STOP barriers are built with true as the last argument, and enqueue recognizes them by
		// their foreground flag.
		enqueue(new ControllerOperation(
				context,
				xray.tun.ServiceCommand.START_SERVICE,
				serviceMode,
				v2rayConfig,
				listener,
				false
		));
	}

	public static void onOperationAck(final Intent intent) {
		// A missing generation defaults to -1, which cannot match any operation and is dropped as
		// stale.
		final long generation = intent.getLongExtra("OPERATION_GENERATION", -1L);
		final boolean success = intent.getBooleanExtra("OPERATION_SUCCESS", false);
		final String rawState = intent.getStringExtra("OPERATION_STATE");
		final String command = intent.getStringExtra("OPERATION_COMMAND");
		String error = intent.getStringExtra("OPERATION_ERROR");
		final boolean teardownComplete = intent.getBooleanExtra("OPERATION_TEARDOWN_COMPLETE", false);
		final int ackServicePid = intent.getIntExtra("OPERATION_SERVICE_PID", 0);
		final String ackServiceClassName = intent.getStringExtra("OPERATION_SERVICE_CLASS");

		final ControllerOperation operation;
		synchronized (lock) {
			operation = activeOperation;
		}
		// A late reply for an operation that has already timed out or been replaced is ignored, so
		// it cannot finish a newer operation.
		if (operation == null || operation.generation != generation) {
			android.util.Log.w("V2rayController",
					"Ignoring stale operation ACK generation=" + generation);
			return;
		}
		// The string extra is compared to the enum name. A null command never matches, so the ACK
		// is ignored.
		if (!operation.action.name().equals(command)) {
			android.util.Log.e("V2rayController",
					"Ignoring mismatched ACK generation=" + generation + ", command=" + command);
			return;
		}

		final String expectedState = operation.action ==
				xray.tun.ServiceCommand.START_SERVICE
				? "V2RAY_CONNECTED"
				: "V2RAY_DISCONNECTED";
		boolean finalSuccess = success;
		String finalError = error;
		// A reported success only counts if the terminal state also matches. For example, a START
		// ACK with success=true and state V2RAY_DISCONNECTED becomes a failure with the message
		// "Service acknowledged V2RAY_DISCONNECTED while V2RAY_CONNECTED was required".
		if (finalSuccess && !expectedState.equals(rawState)) {
			finalSuccess = false;
			finalError = "Service acknowledged " + rawState + " while " + expectedState + " was required";
		}

		// An unknown state name leaves parsedState null, so finishOperation falls back to its own
		// inference for a failed START.
		xray.tun.V2rayState parsedState = null;
		if (rawState != null) {
			try {
				parsedState = xray.tun.V2rayState.valueOf(rawState);
			} catch (IllegalArgumentException e) {
				android.util.Log.w("V2rayController",
						"Ignoring invalid terminal state in ACK generation=" + generation
								+ ": " + rawState);
			}
		}

		// The error code is built from the action name, for example "STOP_SERVICE_FAILED", and is
		// only set when the operation failed.
		finishOperation(
				generation,
				finalSuccess,
				finalSuccess ? null : operation.action.name() + "_FAILED",
				finalError == null ? "Xray service operation failed" : finalError,
				parsedState,
				teardownComplete,
				ackServicePid,
				ackServiceClassName
		);
	}

	public static void finishOperation(final long generation, final boolean success, final String errorCode, final String message, final xray.tun.V2rayState finalState, final boolean teardownComplete, final int servicePid, final String serviceClassName) {
		// Queued operations cancelled by a failed STOP are gathered here under the lock and
		// notified only after it is released.
		final java.util.ArrayList<ControllerOperation> canceled = new java.util.ArrayList<>();
		final ControllerOperation operation;
		synchronized (lock) {
			operation = activeOperation;
			// Only the first finisher for a generation proceeds. The timeout, the ACK and a
			// dispatch error can race, and any later call returns here because activeOperation is
			// already null.
			if (operation == null || operation.generation != generation) {
				return;
			}
			activeOperation = null;
			if (operation.action == xray.tun.ServiceCommand.STOP_SERVICE) {
				// For a STOP, the pid, activeSince and class name that dispatch stored in
				// attempts, startedAt and lastError are passed so the tracker can tie the proof to
				// that exact service record.
				final boolean acceptedTeardownProof = teardownTracker.acceptTeardownProof(
						operation.generation,
						generation,
						operation.action.name(),
						success,
						finalState == null ? null : finalState.name(),
						teardownComplete,
						operation.attempts,
						operation.startedAt,
						operation.lastError,
						servicePid,
						serviceClassName,
						android.os.SystemClock.elapsedRealtime()
				);
				if (acceptedTeardownProof) {
					android.util.Log.i("V2rayController",
							"Accepted completed teardown proof generation=" + generation
									+ ", pid=" + servicePid);
				}
			} else {
				synchronized (teardownTracker) {
					// Any other finished action discards a pending teardown proof.
					teardownTracker.pendingProof = null;
				}
			}
			if (operation.timeoutTask != null) {
				// Removes the armed timeout so it does not fire against a finished generation.
				mainHandler.removeCallbacks(operation.timeoutTask);
			}

			if (success) {
				xray.tun.XrayTunSupport.runtimeState = operation.action == xray.tun.ServiceCommand.START_SERVICE
						? xray.tun.V2rayState.V2RAY_CONNECTED
						: xray.tun.V2rayState.V2RAY_DISCONNECTED;
			} else if (operation.action == xray.tun.ServiceCommand.START_SERVICE) {
				if (finalState == xray.tun.V2rayState.V2RAY_CONNECTED) {
					xray.tun.XrayTunSupport.runtimeState = xray.tun.V2rayState.V2RAY_CONNECTED;
				} else if (finalState == xray.tun.V2rayState.V2RAY_DISCONNECTED) {
					xray.tun.XrayTunSupport.runtimeState = xray.tun.V2rayState.V2RAY_DISCONNECTED;
				} else if (isServiceRunning(operation.appContext)) {
					xray.tun.XrayTunSupport.runtimeState = xray.tun.V2rayState.V2RAY_CONNECTED;
				} else {
					xray.tun.XrayTunSupport.runtimeState = xray.tun.V2rayState.V2RAY_DISCONNECTED;
				}
			} else {
				// A failed STOP keeps the cached state unless the ACK supplied one. It then drains
				// the queue, because queued operations, such as the START behind a barrier,
				// assumed the tunnel had stopped.
				if (finalState != null) {
					xray.tun.XrayTunSupport.runtimeState = finalState;
				}
				while (!pendingOperations.isEmpty()) {
					canceled.add(pendingOperations.removeFirst());
				}
			}
		}

		if (success) {
			// One listener throwing is logged and does not prevent the remaining listeners from
			// being called.
			for (ServiceListener listener : operation.listeners) {
				try {
					listener.onFinished();
				} catch (Throwable e) {
					android.util.Log.w("V2rayController", "Operation callback failed", e);
				}
			}
		} else {
			notifyFailure(errorCode == null ? "OPERATION_FAILED" : errorCode, message == null ? "Xray operation failed" : message, operation.listeners);
		}
		for (ControllerOperation pending : canceled) {
			notifyFailure(
					"PREVIOUS_STOP_FAILED",
					"The previous Xray tunnel did not stop; queued operation was cancelled",
					pending.listeners
			);
		}
		// Cleanup is posted to the main thread after every finished operation, whether it
		// succeeded or failed.
		mainHandler.post(new PostCleanup(1));
	}

	public static void dispatchNext() {
		final ControllerOperation operation;
		synchronized (lock) {
			// Does nothing while an operation is active or the queue is empty. A finished
			// operation frees the slot for the next call.
			if (activeOperation != null) return;
			operation = pendingOperations.pollFirst();
			if (operation == null) return;

			activeOperation = operation;
			// The timeout, 25 s for START and 15 s for STOP, is armed before dispatch. This
			// guarantees the operation ends even if the service never acknowledges.
			operation.timeoutTask = new TimeoutTask(operation, 0);
			long timeoutMillis = operation.action == xray.tun.ServiceCommand.START_SERVICE
					? 25_000L
					: 15_000L;
			mainHandler.postDelayed(operation.timeoutTask, timeoutMillis);
		}
		try {
			// Dispatch runs outside the lock because it queries ActivityManager and starts
			// services. Any throwable becomes DISPATCH_FAILED, with the trimmed message or, if
			// that is blank, the class simple name such as "IllegalStateException".
			dispatch(operation);
		} catch (Throwable e) {
			android.util.Log.e("V2rayController",
					"Unable to dispatch generation=" + operation.generation, e);
			final String message = e.getMessage();
			finishOperation(
					operation.generation,
					false,
					"DISPATCH_FAILED",
					message == null || message.trim().isEmpty()
							? e.getClass().getSimpleName()
							: message.trim(),
					null,
					false,
					0,
					null
			);
		}
	}

	public static void dispatch(final ControllerOperation operation) {
		final android.content.Context context = operation.appContext;
		final Class<?> serviceClass;
		// A STOP targets whichever Xray service record is actually running, regardless of the mode
		// the operation carries.
		if (operation.action == xray.tun.ServiceCommand.STOP_SERVICE) {
			final java.util.ArrayList<ActivityManager.RunningServiceInfo> services =
					findRunningServices(context);
			final ActivityManager.RunningServiceInfo selected = selectServiceRecord(services);
			serviceClass = serviceClassOf(selected);
			// With no matching record, the STOP succeeds at once. Calling startService here would
			// create a service just to stop it.
			if (serviceClass == null) {
				android.util.Log.i("V2rayController",
						"Completed STOP without creating an absent Xray service, generation="
								+ operation.generation);
				finishOperation(operation.generation, true, null, null,
						xray.tun.V2rayState.V2RAY_DISCONNECTED, false, 0, null);
				return;
			}
			// The selected record's pid, activeSince and class name are stored on the operation
			// for finishOperation's teardown proof.
			operation.attempts = selected.pid;
			operation.startedAt = selected.activeSince;
			operation.lastError = selected.service.getClassName();
			// A record the tracker already saw torn down counts as stopped, and completes with
			// teardownComplete set.
			if (teardownTracker.isTornDown(
					selected.pid,
					selected.activeSince,
					android.os.SystemClock.elapsedRealtime(),
					selected.service.getClassName()
			)) {
				android.util.Log.i("V2rayController",
						"Completed STOP for an already torn-down Xray ServiceRecord, generation="
								+ operation.generation);
				finishOperation(operation.generation, true, null, null,
						xray.tun.V2rayState.V2RAY_DISCONNECTED, true, selected.pid,
						selected.service.getClassName());
				return;
			}
		} else {
			// Request code 2 selects the proxy-only service, and every other value selects the VPN
			// service.
			serviceClass = operation.requestCode == 2
					? V2rayProxyOnlyService.class
					: V2rayVPNService.class;
		}
		// While a previous record still blocks START, the operation re-polls every 50 ms through a
		// TimeoutTask. The timeout armed in dispatchNext bounds how long it waits. The done flag
		// ensures the waiting message is logged once per wait.
		if (operation.action == xray.tun.ServiceCommand.START_SERVICE &&
				isStartBlocked(context)) {
			if (!operation.done) {
				operation.done = true;
				android.util.Log.i("V2rayController", "Waiting for the previous Xray service to finish teardown before START generation=" + operation.generation);
			}
			mainHandler.postDelayed(new TimeoutTask(operation, 1), 50L);
			return;
		}
		// Only reached when a non-torn-down record exists that isServiceRunning still reports as
		// not running. The STOP waits, polling every 50 ms, for that record to disappear.
		if (operation.action == xray.tun.ServiceCommand.STOP_SERVICE &&
				!isServiceRunning(context)) {
			if (!operation.done) {
				operation.done = true;
				android.util.Log.i("V2rayController", "Waiting for an already-disconnected Xray service to disappear, generation=" + operation.generation);
			}
			mainHandler.postDelayed(new TimeoutTask(operation, 2), 50L);
			return;
		}
		// Resets the flag so that a later wait on the same operation logs again.
		operation.done = false;
		final Intent intent = new Intent(context, serviceClass);
		intent.putExtra("COMMAND", operation.action);
		intent.putExtra("OPERATION_GENERATION", operation.generation);
		// The service replies through this receiver on the main handler, as well as through the
		// operation-result broadcast.
		intent.putExtra("OPERATION_RESULT_RECEIVER",
				new ServiceResultReceiver(mainHandler));
		if (operation.action == xray.tun.ServiceCommand.START_SERVICE) {
			// Stores the mode of the last dispatched START. enqueue reads it as lastConfiguredMode
			// when building a barrier with no active or queued operation.
			xray.tun.XrayTunSupport.defaultVersion = operation.requestCode;
			final xray.tun.V2rayConfig config = operation.config;
			// Switching to CONNECTING before the service starts makes enqueue insert a barrier
			// before any following START.
			xray.tun.XrayTunSupport.runtimeState = xray.tun.V2rayState.V2RAY_CONNECTING;
			intent.putExtra("V2RAY_CONFIG", config);
			// API level 26 and above requires a foreground-service start, and it goes through
			// ServiceLauncher.
			if (android.os.Build.VERSION.SDK_INT > 25) {
				launch.ServiceLauncher.startForegroundService(context, intent);
			} else {
				context.startService(intent);
			}
			synchronized (teardownTracker) {
				teardownTracker.pendingProof = null;
			}
		} else {
			// A STOP always targets a service already found running, so a plain startService is
			// used to deliver the command.
			context.startService(intent);
		}
		android.util.Log.i("V2rayController",
				"Dispatched " + operation.action + " generation=" + operation.generation
						+ ", mode=" + (operation.requestCode == 1 ? "VPN_TUN"
						: operation.requestCode == 2 ? "PROXY_ONLY" : "null"));
	}

	public static void enqueue(final ControllerOperation operation) {
		final java.util.ArrayList<ControllerOperation> canceled = new java.util.ArrayList<>();
		synchronized (lock) {
			// A duplicate of the active operation is merged only when nothing is queued behind it.
			// Otherwise merging would reorder it relative to the queued work.
			if (activeOperation != null && pendingOperations.isEmpty() && activeOperation.matchesOperation(operation)) {
				activeOperation.listeners.addAll(operation.listeners);
				android.util.Log.d("V2rayController",
						"Coalesced operation into active generation=" + activeOperation.generation);
				return;
			}
			final ControllerOperation pendingTail = pendingOperations.peekLast();
			// A duplicate of the queue tail shares that tail's generation and simply gains extra
			// listeners.
			if (pendingTail != null && pendingTail.matchesOperation(operation)) {
				pendingTail.listeners.addAll(operation.listeners);
				android.util.Log.d("V2rayController",
						"Coalesced operation into queued generation=" + pendingTail.generation);
				return;
			}
			if (operation.action == xray.tun.ServiceCommand.START_SERVICE) {
				// A new START supersedes trailing queued STARTs and barriers, stopping at the
				// first user-queued STOP. For example, a queue of [barrier, START A] plus START B
				// removes A (which is cancelled) and its barrier, leaving an empty queue.
				while (!pendingOperations.isEmpty()) {
					final ControllerOperation tail = pendingOperations.peekLast();
					if (tail.action == xray.tun.ServiceCommand.START_SERVICE) {
						canceled.add(pendingOperations.removeLast());
						// A barrier belongs right before a START; when a queued START is dropped,
						// its barrier is dropped too.
						final ControllerOperation maybeBarrier = pendingOperations.peekLast();
						if (maybeBarrier != null && maybeBarrier.foreground) {
							pendingOperations.removeLast();
						}
						continue;
					}
					if (tail.foreground) {
						pendingOperations.removeLast();
						continue;
					}
					break;
				}
				// Starts from the cached state and the live records. The active operation and then
				// each queued operation override it, so the last effective action decides. A START
				// still ahead needs a STOP barrier, while a STOP ahead does not. With an active
				// START and an empty queue, the queue becomes [barrier, B].
				boolean stopBeforeStart = xray.tun.XrayTunSupport.runtimeState != xray.tun.V2rayState.V2RAY_DISCONNECTED ||
						isStartBlocked(operation.appContext);
				int lastConfiguredMode = xray.tun.XrayTunSupport.defaultVersion;
				if (activeOperation != null) {
					stopBeforeStart = activeOperation.action == xray.tun.ServiceCommand.START_SERVICE;
					lastConfiguredMode = activeOperation.requestCode;
				}
				for (ControllerOperation pending : pendingOperations) {
					stopBeforeStart = pending.action == xray.tun.ServiceCommand.START_SERVICE;
					lastConfiguredMode = pending.requestCode;
				}
				if (stopBeforeStart) {
					// The barrier has no config and no listener, so its outcome is only seen
					// through state and through any cancellations after a failed STOP.
					final ControllerOperation disconnect = new ControllerOperation(
							operation.appContext,
							xray.tun.ServiceCommand.STOP_SERVICE,
							lastConfiguredMode,
							null,
							null,
							true
					);
					pendingOperations.addLast(disconnect);
					android.util.Log.i("V2rayController",
							"Inserted DISCONNECTED barrier generation=" + disconnect.generation
									+ " before START generation=" + operation.generation);
				}
			}
			pendingOperations.addLast(operation);
		}
		// Superseded STARTs are told on the main thread, using a copy made after the lock is
		// released.
		if (!canceled.isEmpty()) {
			final java.util.ArrayList<ControllerOperation> notifyList =
					new java.util.ArrayList<>(canceled);
			mainHandler.post(new CallbackNotifier(21, notifyList));
		}
		// Starts the new head immediately when idle; otherwise the call returns without effect.
		dispatchNext();
	}

	public static void ensureReceiver(final android.content.Context context) {
		synchronized (lock) {
			// appContext is refreshed on every call, but the receiver is registered only once.
			appContext = context.getApplicationContext();
			if (connectionReceiver != null) return;
			connectionReceiver = new ConnectionReceiver(0);
			final IntentFilter filter = new IntentFilter();
			// Both actions are prefixed with the package name. On API 33 and above the receiver is
			// registered as not exported.
			filter.addAction(appContext.getPackageName() + ".V2RAY_CONNECTION_INFO");
			filter.addAction(appContext.getPackageName() + ".V2RAY_OPERATION_RESULT");
			if (Build.VERSION.SDK_INT >= 33) {
				androidx.core.content.ContextCompat.registerReceiver(
						appContext,
						connectionReceiver,
						filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
				);
			} else {
				appContext.registerReceiver(connectionReceiver, filter);
			}
		}
	}

	/**
	 * Measures the connected V2Ray server delay.
	 * It must be called from a non-main thread. Returns -1 in case of failure.
	 *
	 * @param context android context.
	 * @return the connected v2ray server delay.
	 */
	@SuppressWarnings("unused")
	public static long measureDelay(final android.content.Context context) {
		// currentState also inspects service records, so a stale cached CONNECTED does not pass
		// this check.
		if (currentState() != xray.tun.V2rayState.V2RAY_CONNECTED) return -1L;
		final Class<?> serviceClass;
		try {
			serviceClass = serviceClassOf(selectServiceRecord(findRunningServices(context)));
		} catch (RuntimeException e) {
			android.util.Log.w("V2rayController",
					"Unable to select Xray service for delay measurement", e);
			return -1L;
		}
		if (serviceClass == null) return -1L;
		final Intent intent = new Intent(context, serviceClass);
		// The output starts at -1, so a missing or unwritten result reads as failure. The wait
		// blocks the calling thread for up to 3 s.
		final long[] output = {-1L};
		final CountDownLatch latch = new CountDownLatch(1);
		final DelayReceiver receiver = new DelayReceiver(output, latch);
		final IntentFilter filter = new IntentFilter(context.getPackageName() + ".CONNECTED_V2RAY_SERVER_DELAY");
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			androidx.core.content.ContextCompat.registerReceiver(
					context,
					receiver,
					filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
			);
		} else {
			context.registerReceiver(receiver, filter);
		}
		intent.putExtra("COMMAND", xray.tun.ServiceCommand.MEASURE_DELAY);
		context.startService(intent);
		boolean completed;
		try {
			completed = latch.await(3000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception ignored) {
			}
			return -1L;
		}
		// Only the timeout and interrupt paths unregister the receiver here. An already-unregistered
		// receiver is ignored.
		if (!completed) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception ignored) {
			}
			return -1L;
		}
		// Reached only after the latch was counted down within the wait.
		return output[0];
	}

	/**
	 * Whether xray runs (ToggleVpnReceiver's offline check): a service record whose core is starting
	 * or running, not the bare record of the service Android started for always-on.
	 */
	public static boolean isV2rayRunning(final android.content.Context context) {
		// A record alone is not enough; the service singleton's state must also be other than
		// DISCONNECTED.
		return isServiceRunning(context) && vpn.platform.V2RayService.getInstance().state != xray.tun.V2rayState.V2RAY_DISCONNECTED;
	}

	/**
	 * Returns the current V2Ray connection state.
	 *
	 * @return the current V2Ray connection state.
	 */
	@SuppressWarnings("unused")
	public static xray.tun.V2rayState currentState() {
		final android.content.Context context = appContext;
		// With no context yet, or when inspection fails, the last cached state is returned
		// unchanged.
		if (context == null) return xray.tun.XrayTunSupport.runtimeState;
		final java.util.ArrayList<ActivityManager.RunningServiceInfo> services;
		try {
			services = findRunningServices(context);
		} catch (RuntimeException e) {
			android.util.Log.w("V2rayController",
					"Keeping last Xray state because service inspection failed", e);
			return xray.tun.XrayTunSupport.runtimeState;
		}
		final boolean startInProgress;
		synchronized (lock) {
			startInProgress = activeOperation != null && activeOperation.action == xray.tun.ServiceCommand.START_SERVICE;
		}
		// No records means DISCONNECTED, except while a START is in flight, when the service may
		// not have appeared yet.
		if (services.isEmpty()) {
			if (!startInProgress) {
				xray.tun.XrayTunSupport.runtimeState = xray.tun.V2rayState.V2RAY_DISCONNECTED;
			}
			return xray.tun.XrayTunSupport.runtimeState;
		}
		if (isStaleRecord(services)) {
			xray.tun.XrayTunSupport.runtimeState =
					xray.tun.V2rayState.V2RAY_DISCONNECTED;
			return xray.tun.XrayTunSupport.runtimeState;
		}
		final ActivityManager.RunningServiceInfo service = selectServiceRecord(services);
		final xray.tun.V2rayState state = xray.tun.XrayTunSupport.readRuntimeState(context, service.pid,
				service.activeSince);
		// CONNECTED from the selected record is always taken. Any other reading becomes CONNECTING
		// during a START or when not previously connected. Otherwise an existing CONNECTED state
		// is kept.
		if (state == xray.tun.V2rayState.V2RAY_CONNECTED) {
			xray.tun.XrayTunSupport.runtimeState = state;
		} else if (startInProgress ||
				xray.tun.XrayTunSupport.runtimeState != xray.tun.V2rayState.V2RAY_CONNECTED) {
			xray.tun.XrayTunSupport.runtimeState = xray.tun.V2rayState.V2RAY_CONNECTING;
		}
		return xray.tun.XrayTunSupport.runtimeState;
	}

	/**
	 * Reports a failure to every listener merged into an operation.
	 */
	public static void notifyFailure(final String errorCode, final String message,
									  final java.util.List<ServiceListener> listeners) {
		// Each listener is isolated, so one throwing does not stop the rest from being told.
		for (ServiceListener listener : listeners) {
			try {
				listener.onFailed(errorCode, message);
			} catch (Throwable e) {
				android.util.Log.w("V2rayController", "Operation callback failed", e);
			}
		}
	}

	/**
	 * Dispatches the active operation again if it still carries the given generation.
	 */
	public static void resumeDispatch(final long generation) {
		final ControllerOperation operation;
		synchronized (lock) {
			operation = activeOperation;
			// A re-poll that arrives after its operation finished or was replaced does nothing.
			if (operation == null || operation.generation != generation) return;
		}
		try {
			dispatch(operation);
		} catch (Throwable e) {
			android.util.Log.e("V2rayController",
					"Unable to resume dispatch generation=" + generation, e);
			final String message = e.getMessage();
			finishOperation(
					generation,
					false,
					"DISPATCH_FAILED",
					message == null || message.trim().isEmpty()
							? e.getClass().getSimpleName()
							: message.trim(),
					null,
					false,
					0,
					null
			);
		}
	}

	/**
	 * Picks a foreground record first, then the one that became active earliest.
	 */
	public static ActivityManager.RunningServiceInfo selectServiceRecord(
			final java.util.ArrayList<ActivityManager.RunningServiceInfo> services) {
		ActivityManager.RunningServiceInfo selected = null;
		long selectedActiveSince = Long.MAX_VALUE;
		boolean selectedForeground = false;
		for (ActivityManager.RunningServiceInfo service : services) {
			// A non-positive activeSince is ranked as the latest possible time. For example,
			// foreground records with activeSince 300 and 0 select the one at 300. A foreground
			// record always beats a background one, and an empty list yields null.
			final long activeSince = service.activeSince <= 0L ?
					Long.MAX_VALUE :
					service.activeSince;
			if (selected == null ||
					service.foreground && !selectedForeground ||
					service.foreground == selectedForeground &&
							activeSince < selectedActiveSince) {
				selected = service;
				selectedActiveSince = activeSince;
				selectedForeground = service.foreground;
			}
		}
		return selected;
	}

	public static Class<?> serviceClassOf(final ActivityManager.RunningServiceInfo service) {
		// A record for any other class, or with no component, maps to null. dispatch treats null
		// as no service to stop.
		if (service == null || service.service == null) return null;
		if (V2rayVPNService.class.getName().equals(service.service.getClassName())) {
			return V2rayVPNService.class;
		}
		if (V2rayProxyOnlyService.class.getName().equals(service.service.getClassName())) {
			return V2rayProxyOnlyService.class;
		}
		return null;
	}

	public static java.util.ArrayList<ActivityManager.RunningServiceInfo> findRunningServices(
			final android.content.Context context) {
		try {
			final ActivityManager manager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
			if (manager == null) {
				throw new IllegalStateException("ActivityManager is unavailable");
			}

			final java.util.List<ActivityManager.RunningServiceInfo> services =
					manager.getRunningServices(Integer.MAX_VALUE);
			if (services == null) {
				throw new IllegalStateException("RunningServiceInfo is unavailable");
			}

			final String vpnClassName = V2rayVPNService.class.getName();
			final String proxyClassName = V2rayProxyOnlyService.class.getName();
			final java.util.ArrayList<ActivityManager.RunningServiceInfo> result =
					new java.util.ArrayList<>();
			for (ActivityManager.RunningServiceInfo service : services) {
				if (service != null && service.service != null) {
					final String className = service.service.getClassName();
					if (vpnClassName.equals(className) || proxyClassName.equals(className)) {
						result.add(service);
					}
				}
			}
			return result;
		} catch (Exception e) {
			// Every failure, including a missing manager, surfaces as IllegalStateException.
			// Callers react differently: START is treated as blocked, the service as running, the
			// state as unchanged, or the delay as -1; dispatch reports it as DISPATCH_FAILED.
			throw new IllegalStateException("Unable to inspect running Xray services", e);
		}
	}

	/**
	 * Tests an outbound configuration.
	 *
	 * @param configJson xray json server config string.
	 * @param testUrl xray servers delay test url for ex: http://clients3.google.com/generate_204
	 * @return long as xray delay time.
	 */
	@SuppressWarnings("unused")
	public static long measureServerDelay(final String configJson, final String testUrl) {
		CoreManager.getInstance();
		try {
			org.json.JSONObject root = new org.json.JSONObject(configJson);
			// Only routing.rules is removed before routing is reinserted. A config without a
			// routing object throws here and is measured unmodified in the catch, returning -1 if
			// that measurement also throws.
			org.json.JSONObject routing = root.getJSONObject("routing");
			routing.remove("rules");
			root.remove("routing");
			root.put("routing", routing);
			return Libv2ray.measureOutboundDelay(root.toString(), testUrl);
		} catch (Exception e) {
			long time = -1;
			try {
				android.util.Log.e("getV2rayServerDelay", e.toString());
				time = Libv2ray.measureOutboundDelay(configJson, testUrl);
			} catch (Exception e2) {
				android.util.Log.e("getV2rayServerDelayCore", e2.toString());
			}
			return time;
		}
	}

	public static boolean isStartBlocked(final android.content.Context context) {
		try {
			final java.util.ArrayList<ActivityManager.RunningServiceInfo> services =
					findRunningServices(context);
			// With no records nothing blocks. A single record already proven torn down is also
			// ignored.
			if (services.isEmpty()) return false;
			final boolean stale = isStaleRecord(services);
			if (stale) {
				android.util.Log.i("V2rayController",
						"Ignoring matching stale Xray ServiceRecord after completed teardown, pid="
								+ services.get(0).pid);
			}
			return !stale;
		} catch (RuntimeException e) {
			android.util.Log.w("V2rayController", "Treating unknown Xray service state as blocking START", e);
			// An unreadable service list blocks START, so a new service is not launched over one
			// that may still exist.
			return true;
		}
	}

	/**
	 * True when the only record is one the teardown tracker has already seen torn down.
	 */
	public static boolean isStaleRecord(
			final java.util.ArrayList<ActivityManager.RunningServiceInfo> services) {
		// Applies only when there is exactly one record; with two or more records this is false
		// even if all are torn down.
		return services.size() == 1 &&
				services.get(0).service != null &&
				teardownTracker.isTornDown(services.get(0).pid,
						services.get(0).activeSince,
						android.os.SystemClock.elapsedRealtime(),
						services.get(0).service.getClassName());
	}

	public static boolean isServiceRunning(final android.content.Context context) {
		final android.content.Context applicationContext = context.getApplicationContext();
		ensureReceiver(applicationContext);
		final java.util.ArrayList<ActivityManager.RunningServiceInfo> services;
		try {
			services = findRunningServices(applicationContext);
		} catch (RuntimeException e) {
			android.util.Log.w("V2rayController",
					"Treating unknown Xray service state as running", e);
			// An unreadable service list is treated as running, the cautious choice for both START
			// and STOP.
			return true;
		}
		if (services.isEmpty() || isStaleRecord(services)) return false;
		final long now = android.os.SystemClock.elapsedRealtime();
		boolean disconnectedEvidence = false;
		for (ActivityManager.RunningServiceInfo service : services) {
			if (teardownTracker.isTornDown(
					service.pid,
					service.activeSince,
					now,
					service.service.getClassName()
			)) {
				continue;
			}
			// A foreground record, or one whose runtime state reads CONNECTED, counts as running
			// at once.
			if (service.foreground ||
					xray.tun.XrayTunSupport.readRuntimeState(applicationContext, service.pid,
							service.activeSince) == xray.tun.V2rayState.V2RAY_CONNECTED) {
				return true;
			}
			disconnectedEvidence = true;
		}
		// Background records that are not connected only count while the cached state is not
		// DISCONNECTED. For example, such a record with the cached state CONNECTING returns true,
		// but with DISCONNECTED it returns false.
		return disconnectedEvidence &&
				xray.tun.XrayTunSupport.runtimeState != xray.tun.V2rayState.V2RAY_DISCONNECTED;
	}

	/**
	 * Copies the geodata assets, stores the given settings and registers the connection receiver.
	 *
	 * @param androidVersionNumber android sdk version integer.
	 * @param applicationContext android context.
	 * @param notificationChannelID android channel id string.
	 */
	public static void initialize(
			final int androidVersionNumber,
			final android.content.Context applicationContext,
			final String notificationChannelID
	) {
		final android.content.Context context = applicationContext.getApplicationContext();

		// Copy the geodata assets.
		try {
			// A geodata copy failure is logged and initialization continues.
			xray.tun.XrayTunSupport.createGeodataStore(context).ensureBundled();
		} catch (Exception e) {
			android.util.Log.e("Utilities", "copyAssets failed=>", e);
		}

		// start copies these cached values into every new V2rayConfig.
		xray.tun.XrayTunSupport.cachedCount = androidVersionNumber;
		xray.tun.XrayTunSupport.cachedTag = notificationChannelID;
		ensureReceiver(context);
	}

}
