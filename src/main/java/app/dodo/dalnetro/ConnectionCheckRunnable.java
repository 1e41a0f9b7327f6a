/*
 * Runs one of two checks on MainActivity, picked by constructor argument order. Variant 0 updates
 * the failover policy's failure counter for a live, unhandled check and shows any status the
 * policy evaluates; variant 1 reacts to the handled and reset outcome.
 */
package app.dodo.dalnetro;

import app.dodo.dalnetro.home.ConnectionState;
import app.vpn.FailoverPolicy;
import app.vpn.FailoverStatus;

public final class ConnectionCheckRunnable implements Runnable {

    public final int variant;

    public final MainActivity activity;

    public final boolean handled;
    public final boolean reset;

    public ConnectionCheckRunnable(MainActivity mainActivity, boolean handled, boolean reset) {
        this.variant = 0;
        this.activity = mainActivity;
        this.handled = handled;
        this.reset = reset;
    }

    @Override
    public final void run() {
        boolean reset = this.reset;
        MainActivity activity = this.activity;
        boolean handled = this.handled;
        switch (this.variant) {
            case 0:
                // Cleared before the early exits, so a new check can be scheduled even when this
                // one does nothing.
                activity.checkScheduled = false;
                if (!activity.isFinishing() && !activity.isDestroyed() && !handled) {
                    FailoverPolicy policy = activity.failoverPolicy;
                    boolean connected = (Boolean) activity.failoverEnabled.getValue() && activity.getConnectionState() == ConnectionState.CONNECTED;
                    boolean enabled = policy.enabled;
                    FailoverStatus status = null;
                    // Example with reset false: the first run raises failureCount to 1 and reports
                    // nothing, the second raises it to 2, zeroes it and evaluates NO_INTERNET. A
                    // reset run zeroes the count; a disabled policy leaves it untouched.
                    if (enabled) {
                        if (reset) {
                            policy.failureCount = 0;
                        } else if (++policy.failureCount >= 2) {
                            // report only after repeated failed checks
                            policy.failureCount = 0;
                            status = policy.evaluate(connected, FailoverStatus.NO_INTERNET);
                        }
                    }
                    if (status != null) {
                        activity.showFailoverStatus(status);
                    }
                }
                return;
            default:
                int i = MainActivity.STABLE;
                // Not handled runs the helper call; handled with reset shows progress; handled
                // without reset does nothing.
                if (!handled) {
                    androidx.compose.runtime.u.j(activity, "getString(...)", 2131689563);
                } else if (reset) {
                    activity.setProgressVisible(true);
                }
                return;
        }
    }

    public ConnectionCheckRunnable(boolean handled, MainActivity mainActivity, boolean reset) {
        this.variant = 1;
        this.handled = handled;
        this.activity = mainActivity;
        this.reset = reset;
    }
}
