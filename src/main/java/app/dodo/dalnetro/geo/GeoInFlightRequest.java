/*
 * Tracks one named request attempt, its task and a cancellation flag.
 */
package app.dodo.dalnetro.geo;

import java.util.concurrent.FutureTask;

public final class GeoInFlightRequest {
    public volatile boolean cancelled;
    public FutureTask task;
    public final String name;
    public final int attempt;
    public final long startedAtNanos;

    public GeoInFlightRequest(String name, int attempt) {
        this.name = name;
        this.attempt = attempt;
        // nanoTime is only useful as a difference against a later nanoTime reading.
        this.startedAtNanos = System.nanoTime();
    }

}
