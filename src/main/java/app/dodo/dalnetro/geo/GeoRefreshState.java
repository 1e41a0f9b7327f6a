/*
 * Both fields are volatile, so other threads see changes without locking, but the two writes are
 * not atomic together.
 */
package app.dodo.dalnetro.geo;

/**
 * Shared geo-refresh state: a ready flag and the current {@link GeoCacheHolder}.
 */
public final class GeoRefreshState {
    public volatile boolean ready = false;
    public volatile GeoCacheHolder headers = null;

    public final boolean isReady() { return ready; }
}
