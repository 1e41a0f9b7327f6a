/*
 * Runnable that carries an int to one of four actions, chosen by the target selector: a
 * generation-checked PingManager reset, an IntConsumer call, a MainActivity refresh update, or an
 * IndexedHandler call. The subject is cast according to the selector, so the selector and the
 * subject type must match.
 */
package ping2;

import app.dodo.dalnetro.MainActivity;

import events.IndexedHandler;

import java.util.function.IntConsumer;

public final class DispatchTask implements Runnable {
    public final int target;
    public final Object subject;
    public final int value;

    /**
     * The value comes first and the selector second, so new DispatchTask(7, 1, consumer) calls
     * consumer.accept(7).
     */
    public DispatchTask(int i, int i2, Object obj) {
        this.target = i2;
        this.subject = obj;
        this.value = i;
    }

    @Override
    public final void run() {
        switch (this.target) {
            case 0: {
                PingManager pingManager = (PingManager) this.subject;
                // Resets only while the carried generation is still current, so a task queued for
                // an earlier run leaves a newer run alone.
                if (pingManager.isCurrent(this.value)) {
                    pingManager.reset();
                    return;
                }
                return;
            }
            case 1:
                ((IntConsumer) this.subject).accept(this.value);
                return;
            case 2: {
                MainActivity activity = (MainActivity) this.subject;
                int generation = activity.refreshGeneration;
                // The pending flag is cleared only for the matching refresh generation, but the
                // home state is updated either way.
                if (this.value == generation) {
                    activity.refreshPending = false;
                }
                activity.updateHomeState();
                return;
            }
            default:
                ((IndexedHandler) this.subject).handle(this.value);
                return;
        }
    }

    public DispatchTask(int i, MainActivity mainActivity) {
        this.target = 2;
        this.value = i;
        this.subject = mainActivity;
    }
}
