/*
 * Delivers acknowledgements for background Xray service commands, keyed by a positive generation
 * number. registerDirectReceiver stores the caller's ResultReceiver from the start intent under
 * that generation, and a later send consumes it, so each receiver gets at most one reply. A
 * package-restricted broadcast carrying the same extras is sent every time as well. Teardown
 * replies also carry the sending process id and a service class name.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import compat.ExtrasCompat;

import java.util.concurrent.ConcurrentHashMap;

/** Acknowledgement channel for background Xray operations. */
public abstract class V2rayOperationResult {
    /**
     * This map is shared across threads. An entry is removed on its first send, so a generation
     * that was never registered, or was already answered, reaches listeners only through the
     * broadcast.
     */
    private static final ConcurrentHashMap<Long, ResultReceiver> DIRECT_RECEIVERS = new ConcurrentHashMap<>();

    public static void registerDirectReceiver(Intent intent, long generation) {
        if (intent == null || generation <= 0L) return;
        // On API 33 and above the receiver is read through ExtrasCompat; older releases use the
        // untyped getParcelableExtra with the same key.
        ResultReceiver receiver = Build.VERSION.SDK_INT >= 33
                ? (ResultReceiver) ExtrasCompat.getResultReceiver(intent)
                : (ResultReceiver) intent.getParcelableExtra("OPERATION_RESULT_RECEIVER");
        // A second registration for the same generation replaces the earlier receiver.
        if (receiver != null) DIRECT_RECEIVERS.put(generation, receiver);
    }

    public static void send(Context context, long generation,
            AppConfigs.V2RAY_SERVICE_COMMANDS command, boolean success,
            AppConfigs.V2RAY_STATES state, String error) {
        send(context, generation, command, success, state, error, false, 0, null);
    }

    public static void sendFromTeardown(Context context, long generation,
            AppConfigs.V2RAY_SERVICE_COMMANDS command, boolean success,
            AppConfigs.V2RAY_STATES state, String error,
            String serviceClass) {
        send(context, generation, command, success, state, error, true,
                android.os.Process.myPid(), serviceClass);
    }

    private static void send(Context context, long generation,
            AppConfigs.V2RAY_SERVICE_COMMANDS command, boolean success,
            AppConfigs.V2RAY_STATES state, String error,
            boolean teardownComplete, int servicePid, String serviceClass) {
        // A zero or negative generation produces no reply at all, neither direct nor broadcast.
        if (context == null || generation <= 0L) return;
        Bundle extras = new Bundle();
        extras.putLong("OPERATION_GENERATION", generation);
        extras.putString("OPERATION_COMMAND", command.name());
        extras.putBoolean("OPERATION_SUCCESS", success);
        extras.putString("OPERATION_STATE", state.name());
        if (teardownComplete) {
            extras.putBoolean("OPERATION_TEARDOWN_COMPLETE",
                    true);
            extras.putInt("OPERATION_SERVICE_PID", servicePid);
            extras.putString("OPERATION_SERVICE_CLASS",
                    serviceClass);
        }
        // A blank or whitespace-only error is left out, and other errors are trimmed, so "
        // timeout \n" is stored as "timeout".
        if (error != null && !error.trim().isEmpty()) {
            extras.putString("OPERATION_ERROR", error.trim());
        }
        // Using remove rather than get makes the direct reply one-shot and keeps the map from
        // growing with answered generations.
        ResultReceiver receiver = DIRECT_RECEIVERS.remove(generation);
        if (receiver != null) {
            try { receiver.send(0, extras); }
            catch (Exception e) {
                android.util.Log.w("V2rayOperationResult",
                        "Unable to send direct operation acknowledgement", e);
            }
        }
        Intent intent = new Intent(context.getPackageName()
                + ".V2RAY_OPERATION_RESULT");
        // setPackage limits delivery to this app's own receivers, even though the action name is
        // built from the package name.
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        try { context.sendBroadcast(intent); }
        catch (Exception e) {
            android.util.Log.e("V2rayOperationResult",
                    "Unable to send operation acknowledgement", e);
        }
    }
}
