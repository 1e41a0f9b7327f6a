package channel;

import android.app.Activity;

import app.functional.ResultCallback;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a channel call with the outcome of a VPN command (kind 0: prepared connect, 1: disconnect),
 * on the activity's main thread, where the host expects replies.
 */
final class VpnResultCallback implements ResultCallback {
    private final Activity activity;
    private final MethodChannel.Result result;
    final int kind;

    VpnResultCallback(Activity activity, MethodChannel.Result result, int kind) {
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void onResult(Boolean success) {
        activity.runOnUiThread(() -> result.success(success));
    }
}
