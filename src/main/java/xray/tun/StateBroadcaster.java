package xray.tun;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends a service's operation result (ACK) back to V2rayController: to the ResultReceiver that
 * came with the command's generation, or else as the package-local broadcast
 * "<package>.V2RAY_OPERATION_RESULT". Written from its callers.
 */
public final class StateBroadcaster {
    static final ConcurrentHashMap<Long, ResultReceiver> receivers = new ConcurrentHashMap<>();

    private StateBroadcaster() {}

    /** Keeps the command's result receiver for its generation (generation 0 wants no result). */
    public static void acceptGeneration(Intent intent, long generation) {
        if (generation <= 0L) {
            return;
        }
        ResultReceiver receiver;
        try {
            receiver = intent.getParcelableExtra("OPERATION_RESULT_RECEIVER");
        } catch (Exception e) {
            receiver = null;
        }
        if (receiver != null) {
            receivers.put(generation, receiver);
        }
    }

    public static void stampGeneration(Intent intent, long generation) {
        acceptGeneration(intent, generation);
    }

    public static void broadcastResult(Context context, long generation, ServiceCommand command,
                                       boolean success, V2rayState state, String error) {
        broadcastResult(context, generation, command, success, state, error, false);
    }

    public static void broadcast(Context context, long generation, ServiceCommand command,
                                 boolean success, V2rayState state, String error) {
        broadcastResult(context, generation, command, success, state, error, false);
    }

    /** teardownComplete marks a STOP acknowledged after the service was destroyed. */
    public static void broadcastResult(Context context, long generation, ServiceCommand command,
                                       boolean success, V2rayState state, String error,
                                       boolean teardownComplete) {
        if (generation <= 0L || command == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("OPERATION_GENERATION", generation);
        bundle.putBoolean("OPERATION_SUCCESS", success);
        bundle.putString("OPERATION_STATE", state == null ? null : state.name());
        bundle.putString("OPERATION_COMMAND", command.name());
        bundle.putString("OPERATION_ERROR", error);
        bundle.putBoolean("OPERATION_TEARDOWN_COMPLETE", teardownComplete);
        bundle.putInt("OPERATION_SERVICE_PID", android.os.Process.myPid());
        if (context instanceof Service) {
            bundle.putString("OPERATION_SERVICE_CLASS", context.getClass().getName());
        }
        ResultReceiver receiver = receivers.remove(generation);
        if (receiver != null) {
            receiver.send(success ? 1 : 0, bundle);
            return;
        }
        Intent intent = new Intent(context.getPackageName() + ".V2RAY_OPERATION_RESULT");
        intent.setPackage(context.getPackageName());
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }
}
