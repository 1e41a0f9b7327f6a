/*
 * Holds a Semaphore until closeAndRelease runs; the first call closes it and calls
 * RescueLauncher.rescueSlots.release(), and later calls do nothing.
 */
package app.rescue;

import app.json.XrayCore;
import app.log.NetworkHelper;

public final class ReleasableResource {
    public final Endpoint limiter;
    public XrayCore resource;

    public ReleasableResource(Endpoint limiter, XrayCore resource) {
        this.limiter = limiter;
        this.resource = resource;
    }

    // Closes the held resource at most once and then frees a rescue slot.
    public final void closeAndRelease() {
        XrayCore current;
        // Reading and clearing under one lock means two concurrent callers cannot both obtain it.
        synchronized (this) {
            current = this.resource;
            this.resource = null;
        }
        if (current == null) {
            return;
        }
        try {
            current.close();
        } catch (Throwable e) {
            NetworkHelper.asFailure(e);
        }
        RescueLauncher.rescueSlots.release();
    }
}
