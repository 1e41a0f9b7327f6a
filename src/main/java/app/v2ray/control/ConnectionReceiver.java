package app.v2ray.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * V2rayController's receiver for "<package>.V2RAY_OPERATION_RESULT" (service ACKs sent as a
 * broadcast) and "<package>.V2RAY_CONNECTION_INFO".
 */
public final class ConnectionReceiver extends BroadcastReceiver {
    public final int kind;

    public ConnectionReceiver(int kind) {
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null
                && intent.getAction().endsWith(".V2RAY_OPERATION_RESULT")) {
            V2rayController.onOperationAck(intent);
        }
    }
}
