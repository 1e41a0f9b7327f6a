/*
 * Process-wide statics: a single-thread executor that runs submitted tasks one at a time in
 * submission order, plus the current DiagnosticLogger.
 */
package app.diagnostics;

import app.json.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SharedExecutors {

    public static final SharedExecutors INSTANCE = new SharedExecutors();

    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));

    /**
     * volatile, so a logger set on one thread is seen by others without locking.
     */
    public static volatile DiagnosticLogger current;
}
