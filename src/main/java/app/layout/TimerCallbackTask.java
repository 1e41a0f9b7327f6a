package app.layout;

import java.util.TimerTask;

/**
 * TimerTask that calls onTimer on the Listener given at construction each time its Timer fires it,
 * on that Timer's thread.
 */
public final class TimerCallbackTask extends TimerTask {
    public final Listener owner;

    public TimerCallbackTask(Listener listener) {
        owner = listener;
    }

    @Override
    public final void run() {
        owner.onTimer();
    }
}
