/*
 * Keeps the given MultiProvider and builds lazyValue once, in the constructor, from a dispatcher
 * handed this holder.
 */
package app.subscription;

import app.network.BackgroundWorkDispatcher;
import app.provider.MultiProvider;

// lazyValue wraps a task that refers back to this holder.
public final class ClientHolder {
    public final MultiProvider client;
    public final R2.m_2 lazyValue;

    public ClientHolder(MultiProvider multiProvider) {
        // Assigned first, so the dispatcher receiving this already sees client set.
        this.client = multiProvider;
        this.lazyValue = M1.b_2.z(new BackgroundWorkDispatcher(4, this));
    }
}
