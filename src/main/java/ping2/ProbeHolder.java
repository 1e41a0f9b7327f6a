/*
 * Holds the last error and timestamp in volatile fields, so a write on one thread is seen by
 * readers on other threads without locking. It also keeps a fixed dispatcher and a network
 * repository.
 */
package ping2;

import functions.Clock;
import lambdas.DefaultSupplier;
import network.Network;

public final class ProbeHolder {
    public volatile String lastError;
    public volatile long lastTimestamp;
    public final Clock dispatcher;
    public final Network repository;

    public ProbeHolder(Network repository) {
        this.dispatcher = new DefaultSupplier(4);
        this.repository = repository;
    }
}
