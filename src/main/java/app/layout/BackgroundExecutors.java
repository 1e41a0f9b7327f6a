/*
 * Process-wide shared executors created when the class loads: a scheduler backed by a single
 * thread, so its tasks never run at the same time, and a SwitchingDelegate handler.
 */
package app.layout;

import app.json.NamedThreadFactory;
import delegates.SwitchingDelegate;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class BackgroundExecutors {
    public static final BackgroundExecutors INSTANCE = new BackgroundExecutors();
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(15));
    public static final SwitchingDelegate handler = new SwitchingDelegate(12);
}
