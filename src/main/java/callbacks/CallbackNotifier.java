package callbacks;

import app.v2ray.control.ControllerOperation;
import app.v2ray.control.ServiceListener;
import app.v2ray.control.V2rayController;

import java.util.List;

/**
 * V2rayController's failure notices, run on the main thread. Kind 20: the config could not be
 * read (target is the ServiceListener); kind 21: queued operations were replaced by a newer START
 * (target is the list of operations).
 */
public final class CallbackNotifier implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackNotifier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 20) {
            ServiceListener listener = (ServiceListener) target;
            if (listener != null) {
                listener.onFailed("INVALID_CONFIG", "Unable to parse the Xray config");
            }
            return;
        }
        for (Object operation : (List<?>) target) {
            V2rayController.notifyFailure("OPERATION_CANCELED",
                    "A newer Xray start replaced this queued operation",
                    ((ControllerOperation) operation).listeners);
        }
    }
}
