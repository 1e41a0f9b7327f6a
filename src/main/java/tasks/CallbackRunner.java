/*
 * A Runnable whose kind picks one fixed action. Kind 0 calls V2rayController.d, and kinds 1 and 2
 * invoke every listener registered in NetworkSwitchReceiver or KeyReplaceSync. Kind 3, built by
 * the MainActivity constructor, does nothing. A throwing listener is passed to
 * NetworkHelper.asFailure, so the loop still reaches the listeners after it.
 */
package tasks;

import app.dodo.dalnetro.MainActivity;
import app.dodo.dalnetro.network.NetworkSwitchReceiver;
import app.layout.KeyReplaceSync;
import app.log.NetworkHelper;

import callbacks.Clock;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public final class CallbackRunner implements Runnable {
    public final int kind;

    public CallbackRunner(int i) {
        this.kind = i;
    }

    private final void doNothing() {}

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                V2rayController.d();
                break;
            case 1:
                // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
                // during the loop cause no ConcurrentModificationException and are only seen on a
                // later run.
                for (Clock clock : (CopyOnWriteArrayList<Clock>) NetworkSwitchReceiver.listeners) {
                    ExecutorService executorService = NetworkSwitchReceiver.executor;
                    try {
                        clock.invoke();
                    } catch (Throwable th) {
                        NetworkHelper.asFailure(th);
                    }
                }
                return;
            case 2:
                for (Clock clock2 : (CopyOnWriteArrayList<Clock>) KeyReplaceSync.listeners) {
                    try {
                        clock2.invoke();
                    } catch (Throwable th2) {
                        NetworkHelper.asFailure(th2);
                    }
                }
                break;
            case 3:
                break;
            default:
                // Every other kind only reads this static field, which makes the class load and
                // initialize if it has not yet.
                int i = AlarmManagerSchedulerBroadcastReceiver.a;
                break;
        }
    }

    /**
     * The activity is not stored; this constructor always builds the no-op kind 3.
     */
    public CallbackRunner(MainActivity activity) {
        this.kind = 3;
    }
}
