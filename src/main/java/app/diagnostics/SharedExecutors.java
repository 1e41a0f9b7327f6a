/*
 * Process-wide statics: a single-thread executor that runs submitted tasks one at a time in
 * submission order, plus the current DiagnosticLogger.
 */
package app.diagnostics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SharedExecutors {

    public static final SharedExecutors INSTANCE = new SharedExecutors();

    // app.json.NamedThreadFactory kind 4: one daemon thread "dodo-diagnostic-log".
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "dodo-diagnostic-log");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * volatile, so a logger set on one thread is seen by others without locking.
     */
    public static volatile DiagnosticLogger logger;
}
